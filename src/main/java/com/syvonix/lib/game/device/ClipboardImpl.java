/*
 * Serves native clipboard requests through Android's ClipboardManager. The native side calls
 * _getClipboardData/_setClipboardData, and both move the work to the UI thread. Results go back
 * through nativeOnGetClipboardData and nativeOnSetClipboardData when listener is null. When
 * listener is set, the data goes to it instead and a write does not touch the system clipboard.
 * The native counterpart is created on the state change from 0 to 1 and destroyed on any change to
 * state 0.
 */
package com.syvonix.lib.game.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.ClipboardJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

public class ClipboardImpl extends ClipboardJNI {

    private final ClipboardManager clipboardManager;
    private final GameSystemJNI gameSystem;

    private GameEngine.Listener listener;
    private final GameEngine.Payload successPayload = new GameEngine.Payload() {
    };
    private final GameEngine.Payload failurePayload = new GameEngine.Payload() {
    };


    ClipboardImpl(GameSystemJNI gs) {
        clipboardManager = (ClipboardManager) gs.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        gameSystem = gs;

        gs.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0
                        && newState == 1) {
                    nativeCreate(gameSystem.getNativePtr());
                } else if (newState == 0) {
                    nativeDestroy(gameSystem.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int newState, Throwable ex) {
                String message = ex.getMessage();
                Log.e("fin_clipboard_java", message == null ? "unknown error" : message);
            }

            @Override
            public void onComplete(int oldState, int newState) {

            }
        });
    }

    @Override
    protected void _getClipboardData() {
        gameSystem.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyClipboardData();
            }
        });
    }

    @Override
    protected void _setClipboardData(final String data) {
        gameSystem.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyClipboardData(data);
            }
        });
    }

    private void applyClipboardData(String data) {
        if (listener == null) {
            writeToClipboardManager(data);
            // Success is reported as true right after setPrimaryClip returns, without reading the
            // clipboard back.
            nativeOnSetClipboardData(gameSystem.getNativePtr(), true);
        } else {
            listener.onSuccess(successPayload, data);
        }
    }

    private void notifyClipboardData() {
        String data = readFromClipboardManager();
        if (listener == null) {
            nativeOnGetClipboardData(gameSystem.getNativePtr(), data);
        } else {
            // With a listener present, the read text is passed to onFailure with failurePayload,
            // and native code gets no callback from here.
            listener.onFailure(failurePayload, data);
        }
    }

    private void writeToClipboardManager(String data) {
        Log.v("fin_clipboard_java", "Enter _setDataInClipboardManager(@NotNull String data)");
        // A plain-text clip with a null label holds the single string.
        ClipData clip = ClipData.newPlainText(null, data);
        clipboardManager.setPrimaryClip(clip);
        Log.v("fin_clipboard_java", "Leave _setDataInClipboardManager(@NotNull String data)");
    }

    private String readFromClipboardManager() {
        Log.v("fin_clipboard_java", "Enter _getDataFromClipboardManager()");
        String data = "";
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // Only the first item is read, and coerceToText turns text, URI or intent items into
            // text. With no clip or an empty clip the result is the empty string.
            data = clip.getItemAt(0).coerceToText(gameSystem.getActivity()).toString();
        }
        Log.v("fin_clipboard_java", "Leave _getDataFromClipboardManager()");
        return data;
    }
}
