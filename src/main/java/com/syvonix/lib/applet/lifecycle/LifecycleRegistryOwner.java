package com.syvonix.lib.applet.lifecycle;

/** Has a lifecycle registry (a host, the lifecycle fragment). */
public interface LifecycleRegistryOwner {
    LifecycleRegistry getLifecycleRegistry();
}
