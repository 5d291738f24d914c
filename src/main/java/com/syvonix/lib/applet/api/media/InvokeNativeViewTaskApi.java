/*
 * Forwards the "invokeNativeViewTask" call, with its parameters serialized as a JSON string, to
 * the current page's PageCore together with the caller's callback, so the page layer answers it.
 * If there is no current page view or it has no PageCore, nothing happens and the callback is
 * never invoked.
 */
package com.syvonix.lib.applet.api.media;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.BasePageView;
import com.syvonix.lib.applet.page.PageCore;

import org.json.JSONObject;

public final class InvokeNativeViewTaskApi extends BaseApi {

    private final Host host;

    @Override
    public String[] apis() {
        return new String[]{"invokeNativeViewTask"};
    }

    public InvokeNativeViewTaskApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        BasePageView pageView = host.getCurrentPageView();
        if (pageView != null) {
            PageCore pageCore = pageView.getPageCore();
            if (pageCore != null) {
                pageCore.invokeNativeViewTask(param.toString(), callback);
            }
        }
    }
}
