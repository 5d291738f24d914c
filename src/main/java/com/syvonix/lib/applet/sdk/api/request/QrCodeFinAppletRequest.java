package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * An applet named by a scanned QR code. The applet server resolves the code to an applet id, so
 * until then the id is empty.
 */
public class QrCodeFinAppletRequest extends IFinAppletRequest {

    private final String qrCode;

    QrCodeFinAppletRequest(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        return baseInfo("");
    }
}
