/*
 * Tracks app-level events for the native side of a GameSystemJNI. The constructor registers a
 * state listener that creates or destroys the native counterpart as the system's state changes.
 * The two audio-interruption methods record a flag and forward the event to native code with the
 * system's current pointer.
 */
package com.syvonix.lib.game.jni;

import android.util.Log;

import com.syvonix.lib.game.GameEngine;

public final class AppEventJNI {

    static {
        NativeInit();
    }

    final GameSystemJNI system;
    /**
     * Set by beginAudioInterruption and cleared by endAudioInterruption.
     */
    boolean audioInterrupted = false;

    private static native void NativeInit();


    private native void nativeCreate(long deviceNativePtr);

    private native void nativeDestroy(long deviceNativePtr);

    private native void nativeAudioInterruptionBegin(long nativePtr);

    private native void nativeAudioInterruptedEnd(long nativePtr);


    public AppEventJNI(GameSystemJNI system) {
        this.system = system;

        system.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                // Only the move from state 0 to 1 creates the native side, and any move into 0
                // destroys it. So 2 to 0 also destroys, while 1 to 2 does nothing.
                if (oldState == 0 && newState == 1) {
                    nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    nativeDestroy(system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int newState, Throwable throwable) {

            }

            @Override
            public void onComplete(int oldState, int newState) {

            }
        });
    }

    public GameSystemJNI getSystem() {
        return system;
    }

    public boolean isAudioInterrupted() {
        return audioInterrupted;
    }

    public void beginAudioInterruption() {
        Log.v("fin_app_event_jni", "Enter audioInterruptionBegin()");
        audioInterrupted=true;
        nativeAudioInterruptionBegin(system.getNativePtr());
        Log.v("fin_app_event_jni", "Leave audioInterruptionBegin()");
    }

    public void endAudioInterruption() {
        Log.v("fin_app_event_jni", "Enter audioInterruptionEnd()");
        audioInterrupted=false;
        nativeAudioInterruptedEnd(system.getNativePtr());
        Log.v("fin_app_event_jni", "Leave audioInterruptionEnd()");
    }
}
