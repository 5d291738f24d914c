/*
 * Decides whether the session has ended, from a response code or the stored expiry time. When it
 * has, it clears login data and opens the login screen.
 */
package app.network

import app.session.AppStorage

import com.games.yikegames.ui.login.activity.LoginActivity
import com.youth.banner.util.LogUtils

abstract class AuthGuard {
    companion object {
        /**
         * Returns true only after signing out and opening the login screen.
         */
        fun logoutIfUnauthorized(code: Int): Boolean {
            if (isSessionExpired(code)) {
                AppStorage.clearLoginData()
                LoginActivity.launchFromApp()
                return true
            }

            return false
        }

        fun isSessionExpired(code: Int): Boolean {
            if (code == 401) {
                return true
            }

            val expire = AppStorage.getExpire()
            // The stored expiry is compared in epoch seconds, and a value of 0 or below turns this
            // check off. For example, expire 1000 with a clock of 1,000,500 ms gives 1000 >= 1000,
            // so the session counts as expired.
            if (expire > 0 && System.currentTimeMillis() / 1000 >= expire) {
                LogUtils.d("\u5230\u4e86\u8fc7\u671f\u65f6\u95f4\uff1a \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01")
                return true
            }

            return false
        }
    }
}
