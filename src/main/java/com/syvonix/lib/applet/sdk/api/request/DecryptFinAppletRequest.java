package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor;
import com.syvonix.lib.applet.model.StartAppletDecryptInfo;

/** An applet named by encrypted start info (a link or a QR code the applet server reads). */
public class DecryptFinAppletRequest extends IFinAppletRequest {

    private final String encryptedInfo;
    private final StartAppletDecryptInfo decryptedInfo;

    public DecryptFinAppletRequest(String encryptedInfo) {
        this(encryptedInfo, null);
    }

    public DecryptFinAppletRequest(String encryptedInfo, StartAppletDecryptInfo decryptedInfo) {
        this.encryptedInfo = encryptedInfo;
        this.decryptedInfo = decryptedInfo;
    }

    /** The start info, read by the store servers through [decryptor] unless already read. */
    public FinAppletInfoDecryptor.Result decryptWith(FinAppletInfoDecryptor decryptor) {
        if (decryptedInfo != null) return FinAppletInfoDecryptor.Result.success(decryptedInfo);
        return decryptor.decryptSync(encryptedInfo);
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = baseInfo(decryptedInfo == null ? "" : decryptedInfo.getAppId());
        if (decryptedInfo != null) {
            info.setAppType(decryptedInfo.getType());
            info.setCodeId(decryptedInfo.getCodeId());
            info.setSequence(decryptedInfo.getSequence() == null ? 0 : decryptedInfo.getSequence());
        }
        info.setCryptInfo(encryptedInfo);
        return info;
    }
}
