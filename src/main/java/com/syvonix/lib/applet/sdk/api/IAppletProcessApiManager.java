package com.syvonix.lib.applet.sdk.api;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * The applet process's side: the applet it runs, and the handler of calls sent from the host
 * app's main process.
 */
public interface IAppletProcessApiManager {

    String getCurrentAppletId();

    void setMainProcessCallHandler(MainProcessCallHandler handler);

    interface MainProcessCallHandler {
        void onMainProcessCall(String name, String params, FinCallback<String> callback);
    }
}
