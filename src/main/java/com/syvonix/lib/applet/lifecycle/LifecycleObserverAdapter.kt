package com.syvonix.lib.applet.lifecycle

/** A lifecycle observer to override only the events one needs. */
open class LifecycleObserverAdapter : LifecycleObserver
