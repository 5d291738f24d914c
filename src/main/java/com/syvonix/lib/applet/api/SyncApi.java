package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An applet API answered at once: invoke(event, param) returns its answer's JSON text to the
 * script's sync call. Its async calls fail unless the API takes them too.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject param);

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        callback.onFail();
    }

    public JSONObject getSuccessRes(String event) {
        return ApiResultsKt.apiOk(event);
    }

    public String getFailureRes(String event, String message) {
        return ApiResultsKt.apiFail(event, message == null ? "" : message).toString();
    }
}
