/*
 * Abstract bridge for a text-input keyboard driven from native code. Native calls _show,
 * _updateContent and _hide, and the subclass sends typed text back through nativeOnInputChanged,
 * nativeOnConfirm and nativeOnComplete.
 */
package com.syvonix.lib.game.jni;

abstract public class KeyboardJNI {

    static { NativeInit(); }
    private native static void NativeInit();

    protected native void nativeOnInputChanged(long nativePtr, String content);
    protected native void nativeOnComplete(long nativePtr, String content);
    protected native void nativeOnConfirm(long nativePtr, String content);
    protected native void nativeDestroy(long nativePtr);
    protected native void nativeCreate(long nativePtr);

    @InvokeByNative
    protected abstract void _show(String defaultValue, String hint, String confirmText, int color, boolean multiple, boolean confirmHold);

    @InvokeByNative
    protected abstract void _updateContent(String content);

    @InvokeByNative
    protected abstract void _hide();
}
