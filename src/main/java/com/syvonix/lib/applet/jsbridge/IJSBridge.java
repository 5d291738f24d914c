package com.syvonix.lib.applet.jsbridge;

import org.json.JSONException;

/** A JS bridge's calls from the page or service script: the names the script calls through. */
public interface IJSBridge {

    void call(String event, String params, String callbackId);

    String callSync(String event, String params) throws InterruptedException, JSONException;

    void send(String event, String params);

    void publish(String event, String params, String viewIds);

    void broadcast(String event, String params);

    void subscribe(String event, String params, String callbackId);

    void dispatch(String event, String params, String callbackId);

    /** A synchronous API call: its answer is returned. */
    String invokeSync(String event, String params);

    String getBridgeTag();

    /** Hands an API's answer [result] to the game's callback [callbackName]. */
    void callbackToGame(String callbackName, String result);
}
