package com.games.yikegames.widget.jsbridge;

/**
 * Answers one call from the web page; the text goes back to the page's callback.
 */
public interface JsCallback {
    void onCallBack(String data);
}
