package app.util

import app.session.AppStorage
import com.games.yikegames.base.APP
import com.games.yikegames.uitl.FinAppUtil

/**
 * Sets up the SDKs that the stored app config configures: the applet SDK, from fin_config. The
 * first launch has no stored config yet; there the splash's "2" path does it once the config arrives.
 */
class ConfigSdkManager private constructor() {

    fun init() {
        AppStorage.getAppConfig().fin_config?.let {
            FinAppUtil.initFinApp(APP.application, it)
        }
    }

    companion object {
        private val sInstance by lazy { ConfigSdkManager() }

        fun getInstance(): ConfigSdkManager = sInstance
    }
}
