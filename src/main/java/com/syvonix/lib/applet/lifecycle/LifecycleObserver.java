package com.syvonix.lib.applet.lifecycle;

/** Hears a host's lifecycle events; each does nothing unless overridden. */
public interface LifecycleObserver {
    default void onCreate() {
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onDestroy() {
    }
}
