package com.syvonix.lib.applet.main.dispatch;

/** What an ActionDispatcher dispatches an action to. */
public interface ActionTarget {
}
