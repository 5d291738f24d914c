package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

/**
 * The reply channel of one applet API call: the API answers once through onSuccess or onFail, and
 * may open a screen whose result comes back to the API's onActivityResult.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail(JSONObject result);

    void onFail();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    /** The call this channel answers, where the caller keeps it. */
    default Event getEvent() {
        return null;
    }

    /** The user called the API's action off. */
    default void onCancel(JSONObject result) {
    }

    default void onCancel() {
    }
}
