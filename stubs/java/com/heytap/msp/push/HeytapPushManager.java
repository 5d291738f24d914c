// Stand-in for Heytap push (com.heytap.msp.push): the vendor push service is a phone maker's system service, absent here; init and pause only record the state.
package com.heytap.msp.push;

import android.content.Context;

public class HeytapPushManager {

    private static boolean initialized;
    private static boolean paused;

    public static void init(Context context, boolean debugMode) {
        initialized = true;
    }

    public static void pausePush() {
        paused = initialized;
    }
}
