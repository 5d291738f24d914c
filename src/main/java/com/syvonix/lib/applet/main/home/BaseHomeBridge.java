/*
 * Holds the home activity and the AppletHostManager looked up for it. Both JS bridge sends are
 * forwarded to the HomeBridge interface's default implementations.
 */
package com.syvonix.lib.applet.main.home;

import android.webkit.ValueCallback;

import com.syvonix.lib.applet.main.AppletHostManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

public abstract class BaseHomeBridge implements HomeBridge {
    private final FinAppHomeActivity activity;
    private final AppletHostManager controller;

    public final FinAppHomeActivity getActivity() {
        return activity;
    }

    public final AppletHostManager getController() {
        return controller;
    }


    public BaseHomeBridge(FinAppHomeActivity activity) {
        this.activity = activity;
        // The manager is resolved once here, so getController returns the same instance for the
        // whole life of this bridge.
        this.controller = AppletHostManager.Companion.get(activity);
    }

    @Override
    public void sendToPageJSBridge(String event, String params, Integer viewId, ValueCallback<String> callback) {
        // Java classes do not inherit Kotlin interface default bodies, so the call goes explicitly
        // through DefaultImpls, passing this bridge.
        HomeBridge.DefaultImpls.sendToPageJSBridge(this, event, params, viewId, callback);
    }

    @Override
    public void sendToServiceJSBridge(String event, String params, Integer viewId, ValueCallback<String> callback) {
        HomeBridge.DefaultImpls.sendToServiceJSBridge(this, event, params, viewId, callback);
    }

}
