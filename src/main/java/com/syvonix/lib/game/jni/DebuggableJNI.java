/*
 * Debug overlay bridge: native code toggles the debug view and pushes messages and frame
 * statistics to a subclass, which reports back to native code.
 */
package com.syvonix.lib.game.jni;

public abstract class DebuggableJNI {
  static {
    NativeInit();
  }

  @InvokeByNative
  protected abstract void _enableDebuggable(boolean show, long nativePtr,int totalFrames,int frameTime);

  @InvokeByNative
  protected abstract void _notifyMsg(long nativePtr);

  @InvokeByNative
  protected abstract void _notifyFps(float fps,int jsBridgeCalls,int jsDropCalls,int fpsGap,int stutter);

  @InvokeByNative
  protected abstract void _updateDebugFPS(String fps);

  protected native void nativeEnableDebugViewComplete(long devicePtr, int[] args);

  /**
   * Returns a handle that nativeDestroy and nativeEnableFPSCallback take back as their second
   * argument.
   */
  protected native long nativeCreate(long devicePtr);

  protected native void nativeDestroy(long devicePtr,long nativePtr);

  protected native void nativeEnableFPSCallback(long devicePtr,long debugPtr,boolean enable);

  private static native void NativeInit();
}
