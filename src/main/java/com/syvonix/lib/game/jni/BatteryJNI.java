/*
 * Broadcast receiver whose subclass answers native requests for battery information as a string.
 */
package com.syvonix.lib.game.jni;

import android.content.BroadcastReceiver;

public abstract class BatteryJNI extends BroadcastReceiver {

  @InvokeByNative
  protected abstract String _getBatteryInfo();

  static native void NativeInit();

}
