/*
 * Tab page bound to a host, initialized right after superclass construction.
 */
package com.syvonix.lib.applet.main.checkupdate;

import com.syvonix.lib.applet.main.host.Host;

public final class TabPage extends PageBase{

    public TabPage(Host host) {
        super(host);
        this.initialize();
    }

}
