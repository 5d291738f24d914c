package com.syvonix.lib.applet.ipc;

/**
 * The answer of a call across the host app's and the applet's processes. Its Java is written by hand
 * (src/main/java/.../ipc/IpcResult.java, with the nested IpcCallback AIDL can't declare): the build makes
 * none from this file, which declares the type to the interfaces that import it.
 */
interface IpcResult {
    void onSuccess(String result);
    void onFailure(int code, String message);
}
