/*
 * Contract for starting a game. launch takes an Activity and options and reports a GameEngine or
 * an error through LoadCallback. ConnectCallback delivers the loader itself, and BundleDispatcher
 * passes one to GameRuntime.create.
 */
package com.syvonix.lib.game;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileNotFoundException;

import org.json.JSONException;

public interface GameLoader {
    interface LoadCallback {
        void onLoaded(GameEngine engine) throws FileNotFoundException, JSONException;

        void onError(Throwable error);
    }

    interface ConnectCallback {
        void onConnected(GameLoader loader) throws JSONException;

        void onError(Throwable error);
    }

    void launch(Activity activity, Bundle options, LoadCallback callback);

    Bundle fetchBundle(String first, String second);
}
