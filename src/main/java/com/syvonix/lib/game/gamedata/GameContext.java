package com.syvonix.lib.game.gamedata;

import android.content.Context;

/**
 * The application context the play-record store reaches its provider through. It is read while the
 * provider is being built (AppContentHandler.AUTHORITY), before the application's onCreate, so it
 * comes from the process's application itself (null where the process has none).
 */
public class GameContext {

    private static Context context;

    public static Context getContext() {
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                context = ((Context) app).getApplicationContext();
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return context;
    }
}
