/*
 * Loads subpackages at native code's request through an app-supplied RegisterCallback.
 * _loadSubpackage moves the work to the UI thread. Without a loader, failure is reported at once.
 * Otherwise the loader gets the path and a DoneCallback that reports success with the name and
 * path, or failure with the loader's message. The native side is created on the 0→1 transition and
 * destroyed on entering 0.
 */
package com.syvonix.lib.game.device;

import com.syvonix.lib.game.GameEngine.DoneCallback;
import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.GameEngine.RegisterCallback;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.SubpackageJNI;

public final class SubpackageModule extends SubpackageJNI {

    private final GameSystemJNI system;
    private RegisterCallback loader;

    public SubpackageModule(GameSystemJNI system) {
        this.system = system;
        system.addStateListener(new ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0 && newState == 1) {
                    nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    nativeDestroy(system.getNativePtr());

                }

            }

            @Override
            public void onProgressFailure(int oldState, int state, Throwable throwable) {

            }

            @Override
            public void onComplete(int oldState, int state) {

            }
        });
    }

    public void setLoader(final RegisterCallback loader) {
        this.loader = loader;
    }

    /**
     * The loader only ever sees the path. The name is kept solely to label the success or failure
     * sent back to native code.
     */
    private void loadSubpackage(final String name, final String path) {
        if (null == loader) {
            nativeOnLoadSubpackageFailure(system.getNativePtr(), name, "can't find subpackage loader");
            return;
        }

        loader.onRegister(new DoneCallback() {
            @Override
            public void onDoneWith(String msg) {
                nativeOnLoadSubpackageFailure(system.getNativePtr(), name, msg);
            }

            @Override
            public void onDone() {
                nativeOnLoadSubpackageSuccess(system.getNativePtr(), name, path);
            }
        }, path);
    }

    @Override
    protected void _loadSubpackage(final String name, final String path) {
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadSubpackage(name, path);
            }
        });
    }
}
