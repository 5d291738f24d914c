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

    /** The script invoked the API [event]; its answer goes back through invokeCallback(callbackId, ...). */
    void handleEvent(String event, String params, String callbackId);

    /** The script published the event [event] (custom_event_...) with its data. */
    void handleCustomEvent(String event, String data, String extStr);

    /** The script asked for the API [apiName] and waits for its answer. */
    String handleSyncApi(String apiName, String params);

    /** Answers the script's call [callbackId] with [results]. */
    void invokeCallback(String callbackId, String results);

    /** The bridge's name in logs. */
    String getBridgeTag();

    /** A synchronous API call: its answer is returned. */
    String invokeSync(String event, String params);

    /** An API call whose answer goes back through invokeCallback(callbackId, ...). */
    void invokeAsync(String event, String params, String callbackId);

    /** Hands an API's answer [result] to the game's callback [callbackName]. */
    void callbackToGame(String callbackName, String result);

    /** The script's action [action] with its JSON args (a worker's postWorkerMessage); its answer, if any. */
    String handleAction(String action, String args);
}
