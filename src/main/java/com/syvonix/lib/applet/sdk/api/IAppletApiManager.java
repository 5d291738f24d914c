package com.syvonix.lib.applet.sdk.api;

import android.app.Activity;
import android.content.Context;

import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.component.GameCallback;

/**
 * Starting and controlling applets from the host app's process.
 */
public interface IAppletApiManager {

    /** The applet shown last, or null when none runs. */
    String getCurrentAppletId();

    void startApplet(Context context, IFinAppletRequest request, FinCallback<String> callback);

    void startComponent(Activity activity, IFinAppletRequest request, GameCallback callback);

    /** Sends name and params to the handler the applet's process registered; its reply comes back through callback. */
    void callInAppletProcess(String appletId, String name, String params, FinCallback<? super String> callback);

    void moveTaskToFront(String appletId);

    void finishRunningApplet(String appletId);

    void closeApplet(String appletId);

    /** The applets the user used (release builds), latest first. */
    java.util.List<com.syvonix.lib.applet.db.entity.FinApplet> getUsedApplets();

    /** The running applet's info, or null when it doesn't run. */
    com.syvonix.lib.applet.ipc.AppletInfo getAppletInfoFromRunning(String appletId);

    /** A token standing for text (a user id) in what is reported, so the text itself isn't sent. */
    String generateTokenWithOriginText(String text);

    /** The host app's hooks (more menu, close button, host requests) for the applets it starts. */
    void setAppletHandler(IAppletHandler handler);
}
