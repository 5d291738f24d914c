/*
 * Declares the native hooks for screen features. Subclasses implement the capture toggle,
 * brightness and keep-screen-on methods that native code invokes, and pass a user screenshot path
 * back through nativeOnUserCaptureScreen.
 */
package com.syvonix.lib.game.jni;

public abstract class ScreenJNI {

    protected native void nativeCreate(long jsBridgePtr);
    protected native void nativeDestroy(long jsBridgePtr);
    protected native void nativeOnUserCaptureScreen(long jsBridgePtr, String path);

    @InvokeByNative
    protected abstract void _enableCaptureScreen(boolean enabled);
    @InvokeByNative
    protected abstract float _getScreenBrightness();
    @InvokeByNative
    protected abstract void _setKeepScreenOn(boolean enabled);
    @InvokeByNative
    protected abstract void _setScreenBrightness(float value);

    static {
        NativeInit();
    }

    private static native void NativeInit();
}
