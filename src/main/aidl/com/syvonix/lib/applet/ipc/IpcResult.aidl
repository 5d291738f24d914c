package com.syvonix.lib.applet.ipc;

/** The answer of a call across the host app's and the applet's processes. */
interface IpcResult {
    void onSuccess(String result);
    void onFailure(int code, String message);
}
