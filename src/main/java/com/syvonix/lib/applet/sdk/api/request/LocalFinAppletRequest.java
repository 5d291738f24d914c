/*
 * Describes an applet that starts from files on the device. The constructor fixes the applet id,
 * its version, its package (Applet), the framework path and that path's cache flag. The store
 * server address and the list of host APIs the applet may use can be set afterwards. toFinAppInfo
 * copies only the id and version into the FinAppInfo and marks it as local. The paths, cache
 * flags, server and API list stay on this object and are read through its getters.
 */
package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

import java.util.List;

/** An applet from local files: its package (and optionally a framework package) on the device. */
public class LocalFinAppletRequest extends IFinAppletRequest {

    /** The applet package on the device and how to open it. */
    public static class Applet {
        /**
         * These fields are public and final, so they are set once in the constructor, and each
         * getter returns the same value.
         */
        public final String appletPath;
        public final String appletPassword;
        public final boolean appletUseCache;

        public Applet(String appletPath, String appletPassword, boolean appletUseCache) {
            this.appletPath = appletPath;
            this.appletPassword = appletPassword;
            this.appletUseCache = appletUseCache;
        }

        public String getAppletPath() {
            return appletPath;
        }

        public String getAppletPassword() {
            return appletPassword;
        }

        public boolean getAppletUseCache() {
            return appletUseCache;
        }
    }

    private final String appId;
    private final String appVersion;
    private final Applet applet;
    private final String frameworkPath;
    private final boolean frameworkUseCache;
    /**
     * This is empty until setApiServer is called, and the setter stores its argument as given,
     * including null.
     */
    private String apiServer = "";
    /**
     * This is null until setAppApiWhiteList is called.
     */
    private List<String> appApiWhiteList;

    public LocalFinAppletRequest(String appId, String appVersion, Applet applet, String frameworkPath, boolean frameworkUseCache) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.applet = applet;
        this.frameworkPath = frameworkPath;
        this.frameworkUseCache = frameworkUseCache;
    }

    public Applet getApplet() {
        return applet;
    }

    public String getFrameworkPath() {
        return frameworkPath;
    }

    public boolean getFrameworkUseCache() {
        return frameworkUseCache;
    }

    public String getApiServer() {
        return apiServer;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public List<String> getAppApiWhiteList() {
        return appApiWhiteList;
    }

    public void setAppApiWhiteList(List<String> appApiWhiteList) {
        this.appApiWhiteList = appApiWhiteList;
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = baseInfo(appId);
        info.setAppVersion(appVersion);
        info.setLocalApplet(true);
        // The framework info has version 0.0.0, and each of its other fields is null, so it holds
        // no digest, package URL or password.
        info.setFrameworkInfo(new com.syvonix.lib.applet.rest.model.FrameworkInfo("0.0.0", null, null, null, null, null));
        return info;
    }
}
