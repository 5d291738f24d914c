/*
 * Clipboard bridge: native code calls the abstract setter and getter that a subclass implements.
 * Both return void, so the subclass returns results later through nativeOnSetClipboardData and
 * nativeOnGetClipboardData.
 */
package com.syvonix.lib.game.jni;

public abstract class ClipboardJNI {
  static {
    NativeInit();
  }
  @InvokeByNative
  protected abstract void _setClipboardData(String data);

  @InvokeByNative
  protected abstract void _getClipboardData();

  protected native void nativeOnSetClipboardData(long devicePtr, boolean b);

  protected native void nativeOnGetClipboardData(long devicePtr, String data);

  protected native void nativeCreate(long devicePtr);

  protected native void nativeDestroy(long devicePtr);

  static native void NativeInit();
}
