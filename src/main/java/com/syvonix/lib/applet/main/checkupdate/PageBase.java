/*
 * Abstract base that only passes the host to HostedPage; each subclass calls initialize itself.
 */
package com.syvonix.lib.applet.main.checkupdate;

import com.syvonix.lib.applet.main.host.Host;

public abstract class PageBase extends com.syvonix.lib.applet.main.state.HostedPage{

    public PageBase(Host host) {
        super(host);
    }

}
