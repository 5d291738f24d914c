/*
 * Exposes six named calls to the applet runtime: apis lists the keys, and invoke dispatches each
 * key to a handler that replies through the given callback with an ApiResult payload. Some
 * handlers launch screens through the callback: an in-app web page, the external browser or a
 * share chooser. Others read app and device details, or post whether the current applet's game
 * loaded on a cross-process event bus. A key that matches no branch falls through invoke with no
 * reply.
 */
package ad.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import app.config.WebNavigator
import app.session.AppStorage
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.EventTracker
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject

class CommonApi(context: Context) : BaseApi(context) {
    /**
     * Request codes tag the web-page and browser launches and differ from the 100 that LoginApi
     * uses for its login screens.
     */
    private var webPageRequestCode = 200
    private var browserRequestCode = 300


    /**
     * Only http and https URLs reach the ACTION_VIEW intent. An empty URL, a URL with no scheme or
     * any other scheme such as file fails with a plain failure payload before anything is
     * launched.
     */
    private fun openBrowser(callback: ICallback, url: String) {
        try {
            if (TextUtils.isEmpty(url)) {
                callback.onFail(ApiResult.failure())
                return
            }
            val uri = Uri.parse(url)
            // Lowercasing lets "HTTPS" or "Http" pass the check; a URL without a scheme gives
            // null, which matches neither value.
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                callback.onFail(ApiResult.failure())
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            callback.startActivityForResult(intent, browserRequestCode)
            // Success is reported as soon as the launch is requested, not when the browser
            // returns.
            callback.onSuccess(ApiResult.success())
        } catch (e: Exception) {
            callback.onFail(ApiResult.failure())
            e.printStackTrace()
        }
    }

    /**
     * Passes the whole WebBean to UrlWebActivity under the navigator's extra key, so title, URL
     * and title-bar flag travel together. A null bean fails with an error text instead.
     */
    private fun openWebPage(callback: ICallback, bean: WebBean?) {
        try {
            if (bean == null) {
                callback.onFail(ApiResult.failureWithError("params is null"))
                return
            }
            val intent = Intent(context, UrlWebActivity::class.java)
            intent.putExtra(WebNavigator.extraKey, bean)
            callback.startActivityForResult(intent, webPageRequestCode)
            callback.onSuccess(ApiResult.success())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Each of these six keys has a matching branch in invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "getAppVersionInfo",
            "share",
            "openWebPage",
            "openBrowser",
            "gameLoad",
            "gameLoadFailure"
        )
    }

    override fun invoke(key: String?, params: JSONObject?, callback: ICallback?) {
        // A null key leaves nothing to dispatch; a null callback leaves nowhere to reply, and the
        // ?. call then does nothing.
        if (key == null || callback == null) {
            callback?.onFail()
            return
        }
        LogUtils.d("CommonApi invoke", key)
        when (key) {
            "getAppVersionInfo" -> {
                val result = ApiResult.success()
                // versionCode is converted to a string, e.g. 12 becomes "12", so both version
                // fields arrive as text.
                result.put("versionCode", AppUtils.getAppVersionCode().toString())
                result.put("versionName", AppUtils.getAppVersionName())
                result.put("deviceId", DeviceUtils.getUniqueDeviceId())
                callback.onSuccess(result)
            }
            "openWebPage" -> {
                try {
                    // When params exist, getString and getBoolean throw if title, url or
                    // hiddenTitleBar is absent, which lands in the catch as a failure. With null
                    // params, title and url are null and hide is false.
                    val title = params?.getString("title")
                    val url = params?.getString("url")
                    val hide = params?.getBoolean("hiddenTitleBar") ?: false
                    openWebPage(callback, WebBean(title, url, hide))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail(ApiResult.failure())
                }
            }
            "openBrowser" -> {
                try {
                    // A present params without "url" throws into the catch; null params give an
                    // empty URL, which openBrowser rejects.
                    openBrowser(callback, params?.getString("url") ?: "")
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail(ApiResult.failure())
                }
            }
            "share" -> {
                try {
                    // share sends no reply itself, so the success reply comes from here once it
                    // returns. A params object lacking "msg" throws first and fails instead.
                    share(callback, params?.getString("msg") ?: "")
                    callback.onSuccess(ApiResult.success())
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail(ApiResult.failure())
                }
            }
            "gameLoad" -> {
                try {
                    LogUtils.d("CommonApi", "gameLoad")
                    // The applet id is posted on the named channel so listeners in other processes
                    // learn the game opened. With no current applet nothing is posted, but success
                    // is still returned.
                    FinAppClient.appletApiManager.getCurrentAppletId()?.let {
                        LiveEventBus.get<String>("mini_program_open_success")
                            .postAcrossProcess(it)
                    }
                    callback.onSuccess(ApiResult.success())
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail(ApiResult.failure())
                }

            }
            "gameLoadFailure" ->{
                try {
                    // Mirrors gameLoad on the failure channel; the call itself still replies
                    // success.
                    FinAppClient.appletApiManager.getCurrentAppletId()?.let {
                        LiveEventBus.get<String>("mini_program_open_failure").postAcrossProcess(it)
                    }
                    callback.onSuccess(ApiResult.success())
                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                    callback.onFail(ApiResult.failure())
                }
            }
        }
    }

    private fun share(callback: ICallback, msg: String) {
        try {
            // The click is logged before the text is built, so it is recorded even if the share
            // later throws.
            EventTracker.logFirebaseSimpleEvent(APP.context, "Clickshare")
            // Without a message, share the configured text followed by the store link
            val contentMsg = if (!TextUtils.isEmpty(msg)) msg else {
                val content = AppStorage.getAppConfig()?.share_content
                // With no configured content, msg1 holds only a leading space and the link; "Play
                // now" as content gives "Play now", a space, then the link.
                var msg1 = ""
                if (ObjectUtils.isNotEmpty(content)) {
                    msg1 += content
                }
                msg1 += " https://play.google.com/store/apps/details?id=com.games.yikegames"
                msg1
            }

            val intent = Intent(Intent.ACTION_SEND)

            intent.type = "text/plain"

            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            intent.putExtra(Intent.EXTRA_SUBJECT, "share app")

            intent.putExtra(Intent.EXTRA_TEXT, contentMsg)

            if (callback != null) {
                // The chooser wraps the send intent, so the user picks the target app each time.
                callback.startActivity(Intent.createChooser(intent, "choose one"))
            }
        } catch (e: Exception) {
            // Errors are only printed here, and invoke still replies success.
            e.printStackTrace()
        }
    }
}
