/*
 * Declares how a named event with a string parameter is handled. Per the doc, a null result from
 * invokeSync sends the call to invokeAsync, which reports through an optional callback.
 */
package com.syvonix.lib.applet.interfaces.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;

public interface InvokeHandler {

    /**
     *
     * @param event 事件名称
     * @param param 此事件包含的参数
     * @return 返回null：表示使用异步调用invokeAsync，否则使用同步调用，返回值对于JavaScript
     * @throws JSONException
     */
    @Nullable
    String invokeSync(@NonNull String event, @Nullable String param) throws JSONException;

    void invokeAsync(@NonNull String event, @Nullable String param, @Nullable ICallback callback);

}
