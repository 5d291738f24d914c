/*
 * Clears MainActivity.detailOpening when run; GoodsDetailCallback posts it after a delay.
 */
package com.games.yikegames.ui.main.activity

class ClearFlagRunnable(
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        activity.detailOpening = false
    }
}
