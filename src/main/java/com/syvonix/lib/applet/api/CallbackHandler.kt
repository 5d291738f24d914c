package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback

/** The failure answers the runtime's APIs give for the cases their code checks. */

/** The host app's config turned the API [event] off. */
fun disabled(callback: ICallback, event: String) = callback.onFail(apiFail(event, "api is disabled"))

/** The user refused the scope the API [event] needs. */
fun authDeny(callback: ICallback, event: String) = callback.onFail(apiFail(event, "auth deny"))

/** Nothing in the host app answers the API [event]. */
fun apiUnimplemented(callback: ICallback, event: String) = callback.onFail(apiFail(event, "not implemented"))

/** The user called the API's action off: the call fails as cancelled. */
fun ICallback.cancelAsFail() = onFail(apiFail(event?.name ?: "", "cancel").put("cancel", true))
