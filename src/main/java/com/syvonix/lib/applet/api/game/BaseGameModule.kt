/*
 * Base for game API modules, holding the home activity, a lazily obtained GameManager for it, and
 * whether the hosted app is a game.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.interfaces.inner.IApiInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager

abstract class BaseGameModule(
    val context: FinAppHomeActivity
) : IApiInner {

    val gameManager by
        lazy { GameManager.getInstance(context) }

    val isGameApp: Boolean
        get() = context.host.finAppInfo.isGame

}
