/*
 * Creates the applet handler by reflection from a class name and keeps the first one that
 * succeeds. Once a handler is cached, later calls return it whatever class name they pass. A
 * failed attempt, such as a missing class, no usable no-argument constructor or the wrong type,
 * prints the error, returns null and is tried again on the next call.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler

object AppletHandlerLoader {

    private var cachedHandler: ILocalInterfaceAppletHandler? = null

    fun loadAppletHandler(handlerClass: String): ILocalInterfaceAppletHandler? {
        if (cachedHandler == null) {
            try {
                val clazz = Class.forName(handlerClass)
                val handler = clazz.newInstance() as ILocalInterfaceAppletHandler
                cachedHandler = handler
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return cachedHandler
    }
}
