/*
 * Abstract bridge for HTTP requests handled in Java for native code. Native calls _send with a
 * request id and _abort to cancel it. The subclass reports start, progress, content and failure
 * back through the nativeOn methods, passing the native pointer and that same request id.
 */
package com.syvonix.lib.game.jni;

abstract public class HttpClientJNI {

    static { NativeInit(); }
    private static native void NativeInit();

    protected native void nativeOnResponseStart(long nativePtr, long requestId, String statusLine, int statusCode, String charset, String[] headers);
    protected native void nativeOnResponseProgress(long nativePtr, long requestId, long current, long total);
    protected native void nativeOnResponseContent(long nativePtr, long requestId, byte[] content);
    protected native void nativeOnResponseFailure(long nativePtr, long requestId, int code, String message, int contentReceived);
    protected native void nativeOnRequestStart(long nativePtr, long requestId);
    protected native void nativeDestroy(long nativePtr);
    protected native void nativeCreate(long nativePtr);

    @InvokeByNative
    protected abstract void _send(long requestId, String method, String urlPath,
                                  long timeout, String[] headers, byte[] content);

    @InvokeByNative
    protected abstract void _abort(long requestId);

}
