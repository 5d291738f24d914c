package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * An applet named by its id, fetched from the applet server (the default store unless apiServer
 * names another); with offline paths, its framework and package come from local files first.
 */
public class RemoteFinAppletRequest extends IFinAppletRequest {

    private final String appId;
    private Integer sequence;
    private String apiServer = "";
    private String offlineLibraryPath;
    private String offlineAppletPath;

    RemoteFinAppletRequest(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public RemoteFinAppletRequest setSequence(Integer sequence) {
        this.sequence = sequence;
        return this;
    }

    public String getApiServer() {
        return apiServer;
    }

    public RemoteFinAppletRequest setApiServer(String apiServer) {
        this.apiServer = apiServer == null ? "" : apiServer;
        return this;
    }

    public String getOfflineLibraryPath() {
        return offlineLibraryPath;
    }

    public String getOfflineAppletPath() {
        return offlineAppletPath;
    }

    public RemoteFinAppletRequest setOfflineParams(String libraryPath, String appletPath) {
        this.offlineLibraryPath = libraryPath;
        this.offlineAppletPath = appletPath;
        return this;
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = baseInfo(appId);
        // A sequence names a review build; none is the release.
        info.setAppType(sequence == null || sequence == 0 ? "release" : "review");
        info.setSequence(sequence == null ? 0 : sequence);
        return info;
    }
}
