package com.syvonix.lib.applet.sdk.component;

/** The host screen's side of an applet started as a component (startComponent). */
public interface ComponentCallback {

    void onError(int code, String message);
}
