/*
 * Runs native timers on the main thread. _postDelay queues a TIMEOUT message that, after the delay
 * in milliseconds, calls onTimeout with the stored native pointer and the handle; a WAKEUP message
 * calls onNotifyAsync.
 */
package com.syvonix.lib.game.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@InvokeByNative
public class LoopModelJNI {

    @InvokeByNative private void _setNativePtr(long nativePtr) {
        this.nativePtr = nativePtr;
    }
    @InvokeByNative private void _postDelay(final int handle, long delay) {
        final Message message = new Message();
        message.arg1 = handle;
        message.what = 1; // TIMEOUT
        handler.sendMessageDelayed(message, delay);
    }

    LoopModelJNI() {
        this.nativePtr = 0;
        this.handler = new Handler(Looper.getMainLooper()) {

            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case 1: // TIMEOUT
                    // nativePtr is read when the message is handled, so _setNativePtr must run
                    // before any message arrives.
                    onTimeout(nativePtr, msg.arg1);
                    break;
                case 2: // WAKEUP
                    onNotifyAsync(nativePtr);
                    break;
                }
            }
        };
    }

    private long nativePtr;
    private final Handler handler;

    private native void onTimeout(long nativePtr, int handle);
    private native void onNotifyAsync(long nativePtr);
}
