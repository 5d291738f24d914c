/*
 * Loading page bound to a host, calling initialize as soon as construction finishes.
 */
package com.syvonix.lib.applet.main.checkupdate;

import com.syvonix.lib.applet.main.host.Host;

public final class LoadingPage2 extends PageBase {

    public LoadingPage2(Host host) {
        super(host);
        this.initialize();
    }

}
