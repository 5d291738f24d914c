package com.syvonix.lib.applet.api;

/** An applet API that needs no context of its own. */
public abstract class AbsApi extends BaseApi {

    public AbsApi() {
        super(null);
    }
}
