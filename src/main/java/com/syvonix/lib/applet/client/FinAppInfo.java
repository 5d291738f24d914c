/*
 * Holds one applet's start and server details as plain fields with a getter and setter for each,
 * with no checks or copying in between. The start paths fill it in stages: a constructor or
 * request sets the id, a store's answer adds the store set-up, the component flag and gray
 * configs, and the local path sets appPath before launch. A few read-only methods derive the
 * applet's kind from projectType and gameType and are not stored. Nested StartParams carries where
 * the applet opens.
 */
package com.syvonix.lib.applet.client;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

/**
 * An applet as a start names it and the applet server then describes it: the runtime hands it
 * from the host app's process to the applet's process (as JSON), and the host app reads its id,
 * title and icon.
 */
public class FinAppInfo {

    /** projectType of an applet with pages; a game and an offline web package are the others. */
    public static final int PROJECT_TYPE_APPLET = 0;
    /**
     * isGame compares projectType against this value, but a set gameType also makes an applet a
     * game whatever its projectType.
     */
    public static final int PROJECT_TYPE_GAME = 1;
    /**
     * isOfflineWeb checks for this value, and isApplet excludes it.
     */
    public static final int PROJECT_TYPE_OFFLINE_WEB = 2;

    /**
     * Null when the no-argument constructor is used; the start callbacks read it with orEmpty, so
     * a missing id becomes "" both as the gray-config key and as the key for the registered
     * callback lookup.
     */
    private String appId;
    private String codeId;
    private String appType;
    private String appTitle;
    private String appAvatar;
    private String appDescription;
    private String coreDescription;
    private String appThumbnail;
    private String appVersion;
    private String appVersionDescription;
    /**
     * The local start path sets this to the copied archive in the app's storage, not to the source
     * path it was given.
     */
    private String appPath;
    private int sequence;
    private String cryptInfo;
    private String userId;
    private int developerStatus;
    /**
     * Read by both getGrayVersion and isGrayVersion, which return the same value.
     */
    private boolean grayVersion;
    private String groupId;
    private String groupName;
    private java.util.Map<String, Object> info;
    private String createdBy;
    private long createdTime;
    private String md5;
    private java.util.List<Package> packages;
    private WechatLoginInfo wechatLoginInfo;
    private String appTag;
    private int privacySettingType;
    /**
     * Defaults to 0, which equals PROJECT_TYPE_APPLET, so an object never given a type counts as
     * an applet unless gameType is set.
     */
    private int projectType;
    private String packageConfig;
    private String extraData;
    private String ftpkgUrl;
    private String ftpkgSha256;
    private String preFetchUrl;
    private String backgroundFetchUrl;
    private FrameworkInfo frameworkInfo;
    /**
     * Set from the answering store in StoreStartCallback.onSuccess. The local path reads its
     * storeName to place the archive, so it must be set before that step runs; toFinApplet also
     * passes it on.
     */
    private FinStoreConfig finStoreConfig;
    private StartParams startParams;
    private String fromAppId;
    private String requestType;
    /**
     * Filled in StoreStartCallback.onSuccess from GrayVersionManager's configs for this applet's
     * id, replacing whatever was here.
     */
    private java.util.List<Object> grayAppletVersionConfigs;
    private String customAppAvatar;
    private String customAppTitle;
    /**
     * Any non-null value, even an empty string, makes isGame true; only the exact value "Native"
     * makes isNativeGameType true.
     */
    private String gameType;
    private boolean localApplet;
    private boolean localAssetsApplet;
    private boolean localInterfaceApplet;
    /**
     * StoreStartCallback sets this to true exactly when a component callback came with the start,
     * and to false otherwise.
     */
    private boolean component;
    private boolean disableTbs;
    private boolean forceUpdate;
    /** How the applet was entered (the running applet's entry type). */
    private int from;
    /** Whether the host app started this applet in its own screen (startComponent). */
    @SuppressWarnings("checkstyle:MemberName")
    public boolean _componentAllowLoadApplet;

    /**
     * Leaves every field at its default: references null, numbers 0 and flags false. With
     * projectType 0 and gameType null, isApplet is then true.
     */
    public FinAppInfo() {
    }

    /** The start of an applet by its id. */
    public FinAppInfo(String appId) {
        // Only the id is set; everything else waits for the store's answer or the caller's
        // setters.
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getCoreDescription() {
        return coreDescription;
    }

    public void setCoreDescription(String coreDescription) {
        this.coreDescription = coreDescription;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    /**
     * Same value as isGrayVersion; both names read the one field.
     */
    public boolean getGrayVersion() {
        return grayVersion;
    }

    public boolean isGrayVersion() {
        return grayVersion;
    }

    public void setGrayVersion(boolean grayVersion) {
        this.grayVersion = grayVersion;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the stored map itself, so a caller's changes to it show up in this object. The list
     * getters behave the same way.
     */
    public java.util.Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(java.util.Map<String, Object> info) {
        this.info = info;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public java.util.List<Package> getPackages() {
        return packages;
    }

    public void setPackages(java.util.List<Package> packages) {
        this.packages = packages;
    }

    public WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public String getAppTag() {
        return appTag;
    }

    public void setAppTag(String appTag) {
        this.appTag = appTag;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public int getProjectType() {
        return projectType;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public String getPackageConfig() {
        return packageConfig;
    }

    public void setPackageConfig(String packageConfig) {
        this.packageConfig = packageConfig;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getFtpkgUrl() {
        return ftpkgUrl;
    }

    public void setFtpkgUrl(String ftpkgUrl) {
        this.ftpkgUrl = ftpkgUrl;
    }

    public String getFtpkgSha256() {
        return ftpkgSha256;
    }

    public void setFtpkgSha256(String ftpkgSha256) {
        this.ftpkgSha256 = ftpkgSha256;
    }

    public String getPreFetchUrl() {
        return preFetchUrl;
    }

    public void setPreFetchUrl(String preFetchUrl) {
        this.preFetchUrl = preFetchUrl;
    }

    public String getBackgroundFetchUrl() {
        return backgroundFetchUrl;
    }

    public void setBackgroundFetchUrl(String backgroundFetchUrl) {
        this.backgroundFetchUrl = backgroundFetchUrl;
    }

    public FrameworkInfo getFrameworkInfo() {
        return frameworkInfo;
    }

    public void setFrameworkInfo(FrameworkInfo frameworkInfo) {
        this.frameworkInfo = frameworkInfo;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public java.util.List<Object> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public void setGrayAppletVersionConfigs(java.util.List<Object> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    public String getCustomAppAvatar() {
        return customAppAvatar;
    }

    public void setCustomAppAvatar(String customAppAvatar) {
        this.customAppAvatar = customAppAvatar;
    }

    public String getCustomAppTitle() {
        return customAppTitle;
    }

    public void setCustomAppTitle(String customAppTitle) {
        this.customAppTitle = customAppTitle;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public boolean isLocalApplet() {
        return localApplet;
    }

    public void setLocalApplet(boolean localApplet) {
        this.localApplet = localApplet;
    }

    public boolean isLocalAssetsApplet() {
        return localAssetsApplet;
    }

    public void setLocalAssetsApplet(boolean localAssetsApplet) {
        this.localAssetsApplet = localAssetsApplet;
    }

    public boolean isLocalInterfaceApplet() {
        return localInterfaceApplet;
    }

    public void setLocalInterfaceApplet(boolean localInterfaceApplet) {
        this.localInterfaceApplet = localInterfaceApplet;
    }

    public boolean isComponent() {
        return component;
    }

    public void setComponent(boolean component) {
        this.component = component;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public void setDisableTbs(boolean disableTbs) {
        this.disableTbs = disableTbs;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /** The framework version the applet runs on, "" before it is known. */
    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getFrameworkVersion() {
        // Yields "" when either frameworkInfo or its version is null. So "" means no framework is
        // known yet, never a real version.
        return frameworkInfo == null || frameworkInfo.getVersion() == null ? "" : frameworkInfo.getVersion();
    }

    public boolean isGame() {
        // Example: projectType 0 with gameType "Native" gives true, and projectType 1 with
        // gameType null also gives true. Only projectType other than 1 together with a null
        // gameType gives false.
        return projectType == PROJECT_TYPE_GAME || gameType != null;
    }

    /** A game run by the native game engine rather than in a web view. */
    public boolean isNativeGameType() {
        // The constant comes first, so a null gameType gives false instead of throwing. The match
        // is exact and case-sensitive, so "native" gives false.
        return "Native".equals(gameType);
    }

    public boolean isOfflineWeb() {
        // Only projectType decides this; gameType is not consulted, so an object can be both a
        // game and an offline web package.
        return projectType == PROJECT_TYPE_OFFLINE_WEB;
    }

    /** An applet with pages (not a game, not an offline web package). */
    public boolean isApplet() {
        // Example: projectType 2 with gameType null makes isGame false and isOfflineWeb true, so
        // the result is false. projectType 0 with gameType null gives true.
        return !isGame() && !isOfflineWeb();
    }

    public FinApplet toFinApplet() {
        // The store set-up goes in as it stands, which is null until a store's answer or a setter
        // provides it.
        return FinApplet.from(this, finStoreConfig);
    }

    /** Where the applet opens: its page and query, the scene, and who sent the user there. */
    public static class StartParams {
        /**
         * The fields are public and mutable, and the constructor stores its arguments without
         * checks, so any of them may be null.
         */
        public String pageURL;
        public String launchParams;
        public String scene;
        /**
         * Replaceable after construction through setReferrerInfo; scene has no getter and is read
         * through the field.
         */
        public JsonObject referrerInfo;

        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        public String getPageURL() {
            return pageURL;
        }

        public String getLaunchParams() {
            return launchParams;
        }

        public JsonObject getReferrerInfo() {
            return referrerInfo;
        }

        public void setReferrerInfo(JsonObject referrerInfo) {
            this.referrerInfo = referrerInfo;
        }
    }
}
