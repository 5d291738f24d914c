package com.syvonix.lib.applet.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * An applet API that also answers at once: invoke(event, param) returns the answer's JSON text
 * (or null for a name it answers only through its callback).
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject param);

    public JSONObject getSuccessRes(String event) {
        return ApiResultsKt.apiOk(event);
    }

    public String getFailureRes(String event, String message) {
        return ApiResultsKt.apiFail(event, message == null ? "" : message).toString();
    }
}
