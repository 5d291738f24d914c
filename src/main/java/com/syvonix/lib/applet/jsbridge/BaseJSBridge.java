/*
 * Gives every IJSBridge method an empty default, so a subclass overrides only the calls it
 * handles. The void methods do nothing and the String methods return null, except getBridgeTag,
 * which returns the runtime class's simple name.
 */
package com.syvonix.lib.applet.jsbridge;

import org.json.JSONException;

public abstract class BaseJSBridge implements IJSBridge {

    @Override
    public void call(String appId, String error, String result) {

    }

    @Override
    public String callSync(String appId, String error) throws InterruptedException, JSONException {
        // Returns null without throwing, even though the signature declares InterruptedException
        // and JSONException for overriding implementations.
        return null;
    }

    @Override
    public void send(String appId, String error) {

    }

    @Override
    public void publish(String appId, String error, String result) {

    }

    @Override
    public void broadcast(String appId, String error) {

    }

    @Override
    public void subscribe(String appId, String error, String result) {

    }


    @Override
    public void dispatch(String appId, String error, String usd) {

    }

    @Override
    public void handleEvent(String event, String params, String callbackId) {

    }

    @Override
    public void handleCustomEvent(String event, String data, String extStr) {

    }

    @Override
    public String handleSyncApi(String apiName, String params) {
        return null;
    }

    @Override
    public String invokeSync(String event, String params) {
        return null;
    }

    @Override
    public void invokeAsync(String event, String params, String callbackId) {

    }

    @Override
    public void invokeCallback(String callbackId, String results) {

    }

    @Override
    public String getBridgeTag() {
        // getClass resolves to the concrete subclass, so each bridge gets its own tag: a subclass
        // named PageBridge yields "PageBridge".
        return getClass().getSimpleName();
    }

    @Override
    public void callbackToGame(String callbackName, String result) {

    }

    @Override
    public String handleAction(String action, String args) {
        return null;
    }
}
