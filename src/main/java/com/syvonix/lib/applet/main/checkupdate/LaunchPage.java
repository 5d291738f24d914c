/*
 * Launch page bound to a host, initialized immediately once the superclass constructor returns.
 */
package com.syvonix.lib.applet.main.checkupdate;

import com.syvonix.lib.applet.main.host.Host;

public final class LaunchPage extends PageBase{

    public LaunchPage(Host host) {
        super(host);
        this.initialize();
    }

}
