package com.syvonix.lib.applet.sdk.component;

/**
 * A game started as a component inside a host screen; destroy releases it.
 */
public interface ComponentHolder {

    void destroy();
}
