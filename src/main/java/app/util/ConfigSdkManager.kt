package app.util

import app.session.AppStorage
import com.games.yikegames.base.APP
import com.games.yikegames.uitl.FinAppUtil

/**
 * Sets up the SDKs that the stored app config configures: the applet SDK, from fin_config: at the
 * app's start from the stored config, and on the splash once the config has arrived (a first launch
 * has none stored).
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
