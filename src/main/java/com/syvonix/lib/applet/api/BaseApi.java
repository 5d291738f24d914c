package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An applet API: it answers the names returned by apis(), each call through invoke, and gets the
 * results of screens it opened through onActivityResult.
 */
public abstract class BaseApi {

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String[] apis();

    /** The API was registered with the applet's routers. */
    public void onCreate() {
    }

    public abstract void invoke(String event, JSONObject param, ICallback callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }

    /** The applet's screen got a new intent (a tag the device's NFC dispatched to it, ...). */
    public void onNewIntent(Intent intent) {
    }

    /** The applet's screen went to the background. */
    public void onPause() {
    }

    /** The applet's screen came back to the foreground. */
    public void onResume() {
    }
}
