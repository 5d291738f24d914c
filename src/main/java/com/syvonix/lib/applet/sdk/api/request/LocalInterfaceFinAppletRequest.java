package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/** An applet whose info the host app's own handler supplies, with its package from the store. */
public class LocalInterfaceFinAppletRequest extends IFinAppletRequest {

    private final String appId;
    private String apiServer = "";

    public LocalInterfaceFinAppletRequest(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiServer() {
        return apiServer;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer == null ? "" : apiServer;
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = baseInfo(appId);
        info.setAppType("release");
        info.setLocalInterfaceApplet(true);
        return info;
    }
}
