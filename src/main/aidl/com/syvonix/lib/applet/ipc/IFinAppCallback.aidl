package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AppletInfo;
import com.syvonix.lib.applet.ipc.IFinAppBridgeCallback;
import com.syvonix.lib.applet.ipc.IpcResult;

/** What the host app's process asks of a running applet (its host in the applet's process). */
interface IFinAppCallback {
    void dispatchRequest(in AppletInfo appletInfo);
    void moveTaskToFront();
    void onAidlServerLost(in AppletInfo appletInfo);
    int getPid();
    void onServiceReady();
    void invokeWebApiWithParams(in AppletInfo appletInfo, String eventName, String params, IpcResult callback);
    void notifyServiceEvent(in AppletInfo appletInfo, String event, String params);
    void dispatchServiceEvent(in AppletInfo appletInfo, String event, String params);
    void sendToWebView(in AppletInfo appletInfo, String event, String params, int viewId, IpcResult ipcResult);
    void sendToServiceJSBridge(in AppletInfo appletInfo, String event, String params, int viewId, IpcResult ipcResult);
    void capturePicture(in AppletInfo appletInfo, boolean snapShotWholePage, IFinAppBridgeCallback callback);
    void evaluateScript(in AppletInfo appletInfo, IpcResult callback);
    void invokeWebApi(in AppletInfo appletInfo, String functionName, IpcResult callback);
    boolean queryWebView(String event);
    String getAppId();
    String getFinAppInfoJson();
    void updateUserInfo(String hostUserId, String phone, String clientId, String memberUserId);
    void getPerformanceList(IpcResult ipcResult);
    void callInAppletProcess(String name, String params, IpcResult callback);
    void tracePerformance(String action, String data);
}
