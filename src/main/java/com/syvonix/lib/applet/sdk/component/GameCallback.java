package com.syvonix.lib.applet.sdk.component;

import android.view.View;

import org.json.JSONObject;

/**
 * Events of a game started as a component: creation, download, the game view and its frames, and
 * the final success or error of the start.
 */
public interface GameCallback extends ComponentCallback {

    void onComponentCreated(ComponentHolder componentHolder);

    void onContentLoaded();

    void onSuccess(String appId);

    void onError(int code, String message);

    void onGameDownloadProgress(int total, int written);

    void onGameDownloadSuccess();

    void onGameDownloadError(int code, String message);

    void onGameViewCreated(View view, JSONObject config);

    void onGameDrawFrame();

    void onGameRunning();

    void onGameDestroy();
}
