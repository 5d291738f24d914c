/*
 * Dispatches an action target and reports a Boolean through a callback; it can also cancel by
 * request id and report whether it is active.
 */
package com.syvonix.lib.applet.main.dispatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ActionDispatcher {

    void dispatch(ActionTarget target, Function1<? super Boolean, Unit> callback);

    void cancel(String requestId);

    boolean isActive();

}
