// Stand-in for the repackaged xlog file logger's levels (not a public package): the one level the runtime's log reads.
package com.syvonix.xlog;

/** Log levels; a lower level logs more. */
public final class XLogLevel {
    public static final int LEVEL_INFO = 2;

    private XLogLevel() {
    }
}
