package com.games.yikegames.widget.jsbridge;

/**
 * A native handler the web page calls by name with a text argument; it answers through function.
 */
public interface BridgeHandler {
    void handler(String data, JsCallback function);
}
