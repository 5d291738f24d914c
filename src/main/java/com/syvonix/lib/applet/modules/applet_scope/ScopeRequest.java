package com.syvonix.lib.applet.modules.applet_scope;

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import java.util.ArrayList;
import java.util.List;

/** The scopes an API asks the user for; with alwaysRequest the user is asked even when an answer is stored. */
public class ScopeRequest {

    private final List<AppletScopeBean> requestScopeList = new ArrayList<>();
    private boolean alwaysRequest;

    public void addScope(String scope) {
        requestScopeList.add(new AppletScopeBean(scope));
    }

    public List<AppletScopeBean> getRequestScopeList() {
        return requestScopeList;
    }

    public boolean getAlwaysRequest() {
        return alwaysRequest;
    }

    public void setAlwaysRequest(boolean alwaysRequest) {
        this.alwaysRequest = alwaysRequest;
    }
}
