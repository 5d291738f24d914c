package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * An applet named by its id, fetched from the applet server.
 */
public class RemoteFinAppletRequest extends IFinAppletRequest {

    private final String appId;

    RemoteFinAppletRequest(String appId) {
        this.appId = appId;
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        return new FinAppInfo(appId, null, null);
    }
}
