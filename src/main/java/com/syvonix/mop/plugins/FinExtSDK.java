/*
 * Holder for the plugin SDK version string; instances cannot be created.
 */
package com.syvonix.mop.plugins;

public final class FinExtSDK {

    public static final String SDK_VERSION = "2.45.13";

    private FinExtSDK() {
    }
}
