package com.syvonix.lib.applet.interfaces.inner

import com.syvonix.lib.applet.interfaces.api.ApiRouter

/**
 * An API router the runtime keeps for an applet's screen (the game modules): it answers the names
 * its handlers take, and hears the screen going to the background too.
 */
interface IApiInner : ApiRouter {

    override fun apis(): Array<String> = getApiNames()

    fun onPause() {}
}
