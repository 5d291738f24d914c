/*
 * Forwards a context, bundle and connect callback straight to GameRuntime.create and adds no logic
 * of its own.
 */
package com.syvonix.lib.game;

import android.content.Context;
import android.os.Bundle;

import com.syvonix.lib.game.core.GameRuntime;

public class BundleDispatcher {
    public static void dispatch(Context context, Bundle bundle, GameLoader.ConnectCallback callback) {
        GameRuntime.create(context, bundle, callback);
    }
}
