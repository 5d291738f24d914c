package app.util

import com.games.yikegames.base.APP

/**
 * Starts the ad SDK (through TopOnAdManager, which also prepares the app-open ad).
 */
class AdSdkManager private constructor() {

    fun init() {
        TopOnAdManager.init(APP.application)
    }

    companion object {
        private val sInstance by lazy { AdSdkManager() }

        fun getInstance(): AdSdkManager = sInstance
    }
}
