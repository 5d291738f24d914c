package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.IFinAppCallback;
import com.syvonix.lib.applet.ipc.IpcResult;
import android.os.Bundle;
import android.graphics.Bitmap;

/** The host app's process as a running applet reaches it (FinAppAIDLService). */
interface IFinAppAidlServer {
    void registerCallback(IFinAppCallback callback);
    void unregisterCallback(IFinAppCallback callback);
    void onAppletInitComplete(String appId);
    void onAppletLoadFail(String appId, int code, String message);
    void finishRunningApplet(String appId);
    void invokeExtensionApi(String appId, String event, String params, IpcResult callback);
    void checkLicenseConfig(String apiServer, boolean isSilence, IpcResult callback);
    void notifyPerformanceEvent(String appId, String performanceJson);
    void navigateToApp(String requestType, String apiServer, String appId, String params, String fromAppId, String extraData, boolean isTrial, boolean isPreload, IpcResult callback);
    void navigateToAppWithInfo(String appId, String info, boolean isTrial, boolean isPreload);
    void navigateBackApp(String appId, String extraData, String fromAppId);
    void navigateToAppByQrCode(String qrCode, boolean isTrial, boolean isPreload);
    boolean callAppletHandler(String method, String params, in Bundle bundle, IpcResult callback);
    void shareAppMessage(String json, in Bitmap bitmap, IpcResult callback);
    void getUserProfile(String appId, String appInfo, IpcResult callback);
    void recordEvent(String channel, String argsJson);
}
