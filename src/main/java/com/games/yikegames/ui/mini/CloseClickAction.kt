/*
 * Singleton function object used as a close-click callback. Invoking it reads the current applet
 * id from the applet process client and broadcasts it across processes on event_close_mini. It
 * posts nothing when no applet is current, and any failure is printed.
 */
package com.games.yikegames.ui.mini

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.jeremyliao.liveeventbus.LiveEventBus

class CloseClickAction private constructor() : () -> Unit {

    companion object {
        val instance = CloseClickAction();
    }

    override fun invoke() {
        closeMiniProgram()
    }

    private fun closeMiniProgram() {
        try {
            val currentAppletId = FinAppProcessClient.getAppletProcessApiManager().currentAppletId
            currentAppletId?.let {
                LiveEventBus.get<String>("event_close_mini").postAcrossProcess(currentAppletId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
