package com.syvonix.lib.applet.client;

/**
 * What the host app reads about an applet: its id, title and icon URL.
 */
public class FinAppInfo {

    private final String appId;
    private final String appTitle;
    private final String appAvatar;

    public FinAppInfo(String appId, String appTitle, String appAvatar) {
        this.appId = appId;
        this.appTitle = appTitle;
        this.appAvatar = appAvatar;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppAvatar() {
        return appAvatar;
    }
}
