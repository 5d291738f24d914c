/*
 * Answers the applet runtime's login calls from locally stored session data. isLogin and
 * getUserInfo reply at once with the same payload, while login opens a login or account-binding
 * screen for a result. The reply to login comes later in onActivityResult, which checks the shared
 * request code and reads the session again to choose success or failure.
 */
package ad.api

import android.content.Context
import android.content.Intent
import app.session.AppStorage
import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.games.yikegames.base.APP
import com.games.yikegames.ui.login.activity.LoginActivity
import com.games.yikegames.ui.login.activity.LoginBindActivity
import org.json.JSONObject

class LoginApi(context: Context) : BaseApi(context) {
    private var loginRequestCode = 100

    override fun apis(): Array<String> {
        return arrayOf("isLogin", "login", "getUserInfo")
    }

    override fun invoke(key: String?, params: JSONObject?, callback: ICallback?) {
        if (key == null || callback == null) {
            callback?.onFail()
            return
        }
        LogUtils.d("LoginApi invoke", key)
        when (key) {
            "isLogin" -> {
                sendUserInfo(callback)
            }
            "login" -> {
                // A missing isBind means false, so the plain login screen is the default.
                val isBind = params?.optBoolean("isBind") ?: false
                if (isBind) {
                    startLoginBindActivity(callback)
                } else {
                    startLoginActivity(callback)
                }
            }
            "getUserInfo" -> {
                sendUserInfo(callback)
            }
        }

    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback?
    ) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        // Report the login outcome once the login screen returns
        if (requestCode == loginRequestCode) {
            // The outcome comes from stored session state, not resultCode, so whatever way the
            // screen closed, a now logged-in user counts as success.
            if (AppStorage.isLoggedIn()) {
                val result = ApiResult.success()
                result.put("avatar", AppStorage.getUserAvatar())
                result.put("name", AppStorage.getUsername())
                result.put("userId", AppStorage.getAppConfig()?.uid ?: "")
                callback?.onSuccess(result)
            } else {
                val result = ApiResult.failure()
                // userId is included even on failure, taken from the app config or left empty.
                result.put("userId", AppStorage.getAppConfig()?.uid ?: "")
                callback?.onFail(result)
            }
        }
    }

    /**
     * isLogin and getUserInfo share this payload, which always reports success with the real state
     * under isLogin.
     */
    private fun sendUserInfo(callback: ICallback?) {
        callback?.onSuccess(
            ApiResult.success().apply {
                put("isLogin", AppStorage.isLoggedIn())
                put("avatar", AppStorage.getUserAvatar())
                put("name", AppStorage.getUsername())
                put("userId", AppStorage.getAppConfig()?.uid ?: "")
            }
        )

    }

    private fun startLoginActivity(callback: ICallback) {
        val intent = Intent(APP.context, LoginActivity::class.java)
        // false tells the login screen not to go to the main page afterwards, leaving the user in
        // the applet.
        intent.putExtra("jump_main_page", false)
        callback.startActivityForResult(intent, loginRequestCode)
    }

    private fun startLoginBindActivity(callback: ICallback) {
        val intent = Intent(APP.context, LoginBindActivity::class.java)
        intent.putExtra("jump_main_page", false)
        // Both screens use the same request code, so onActivityResult handles their results alike.
        callback.startActivityForResult(intent, loginRequestCode)
    }
}
