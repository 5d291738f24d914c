/*
 * Builds the JavaScript globals that a mini program reads at startup. They are delivered either as
 * an inline script spliced into an HTML page or as globals added to a V8 runtime. Both routes
 * share buildLaunchOptions for the start path and query. Both read the network status from
 * NetworkUtils2 at call time, so each call reflects the network as it is then. buildH5InjectScript
 * makes a smaller statement string for H5 pages, and buildHostInfo collects host identity into a
 * JSON object.
 */
package com.syvonix.lib.applet.service

import android.app.Activity
import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkUtils2
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.mapIfNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal object JsInjector {
    @JvmStatic
    fun injectWindowScript(
        context: Context,
        content: String,
        enableXTongCheng: Boolean,
        tongCheng: String?,
        pageFrameCountLimit: Int,
        isEnablePluginActivityContext: Boolean,
        startParams: FinAppInfo.StartParams?,
        config: AppConfig,
        menuButton: JSONObject?,
        extUserInfo: JSONObject?
    ): String {
        // The script is rebuilt on every call, so network status and canvas support are sampled at
        // injection time.
        val script = buildWindowScript(
            context,
            enableXTongCheng,
            tongCheng,
            pageFrameCountLimit,
            isEnablePluginActivityContext,
            startParams,
            config,
            menuButton,
            extUserInfo
        )
        val scriptTag = "<script>$script</script>"
        // Only the first exact "<head>" is replaced. A head tag with attributes or other casing
        // gets no injection, and the content comes back unchanged.
        return content.replaceFirst("<head>", "<head>\n  $scriptTag")
    }

    @JvmStatic
    private fun buildWindowScript(
        context: Context,
        enableXTongCheng: Boolean,
        tongCheng: String?,
        pageFrameCountLimit: Int,
        isEnablePluginActivityContext: Boolean,
        startParams: FinAppInfo.StartParams?,
        config: AppConfig,
        menuButton: JSONObject?,
        extUserInfo: JSONObject?
    ): String {
        // Every fragment ends in a semicolon, so any combination of the optional fragments still
        // concatenates into valid statements.
        val builder = StringBuilder()
        if (enableXTongCheng) {
            builder.append("window.__fcjs_liveComponetUseNative = true; ")
        }
        if (!tongCheng.isNullOrBlank()) {
            // tongCheng is inserted unquoted, so it must already be a JavaScript expression such
            // as true or false.
            builder.append("window.isSupportFinclipTongceng = $tongCheng; ")
        }

        val currentNetworkStatus = NetworkUtils2.getCurrentStatus(context)
        val weakNetworkInfo = NetworkUtils2.getWeakNetworkInfo(currentNetworkStatus).toString()

        // Values are spliced in raw. _launchOption becomes a JSON object literal, __enableDebug a
        // bare boolean, and isSupportFinclipWebsocket the string 'true'.
        builder.append(
            "window.__fcjs_user_data_path ='finfile://usr'; "
                    + "window.isSupportFinclipWebsocket='true'; "
                    + "window.__enableDebug = " + isEnablePluginActivityContext + "; "
                    + "window.__fcjs_environment = 'miniprogram'; "
                    + "window._launchOption = " + buildLaunchOptions(
                startParams,
                config
            ) + "; "
                    + "window.__pageCountLimit = " + pageFrameCountLimit + "; "
                    + "window.__networkStatus = " + weakNetworkInfo + "; "
        )
        // Canvas support is reported only for a live FinAppHomeActivity, otherwise the global
        // stays undefined. The value is quoted, so the page sees the string 'true' or 'false'.
        if (context is FinAppHomeActivity && !context.isDestroyed) {
            val isNewCanvasSupported = CanvasRegistry.getInstance(context).enabled
            builder.append(
                "window.isNewCanvasSupported = '"
                        + isNewCanvasSupported + "';"
            )
        }

        menuButton?.let {
            // JSONObject.toString yields a JSON literal, so the page receives an object here.
            builder.append(
                "__fcjs_menuButtonBoundingClientRect = $menuButton; "
            )
        }
        if (null != extUserInfo) {
            builder.append(
                "window.__ext_user_info = $extUserInfo; "
            )
        }
        val script = builder.toString()
        // The complete script is logged at debug level on every call.
        FLog.d("InjectJSToWindow", "script:$script")
        return script
    }

    @JvmStatic
    fun buildLaunchOptions(startParams: FinAppInfo.StartParams?, config: AppConfig): String {
        val paramsJO = JSONObject()
        if (startParams == null) {
            paramsJO.put("path", config.getRootPath().removeSuffix(".html"))
        } else {
            // The ".html" suffix is stripped exactly as in the branch without start params.
            paramsJO.put(
                "path",
                startParams.pageURL.mapIfNotEmpty { config.getRootPath() }.orEmpty()
                    .removeSuffix(".html")
            )
            val launchParams = startParams.launchParams
            if (!launchParams.isNullOrBlank()) {
                // For example, "a=1&b=x=y&c&=z" gives the query {"a":"1","b":"x=y"}.
                val split = launchParams.split("&".toRegex()).toTypedArray()
                val query = JSONObject()
                for (item in split) {
                    // indexOf > 0 skips items with no '=' and items that start with '=', so every
                    // key is non-empty.
                    if (item.indexOf("=") > 0) {
                        // A limit of 2 keeps any later '=' inside the value.
                        val queryItem = item.split("=".toRegex(), 2)
                        // A repeated key overwrites the earlier one. Values stay as raw strings
                        // with no URL decoding.
                        query.put(queryItem[0], queryItem[1])
                    }
                }
                paramsJO.put("query", query)
            }
            startParams.referrerInfo?.let {
                paramsJO.put("referrerInfo", it)
            }
        }
        return paramsJO.toString()
    }

    @JvmStatic
    fun injectIntoV8(
        activity: Activity,
        v8: V8,
        pageFrameCountLimit: Int,
        isDebugMode: Boolean,
        startParams: FinAppInfo.StartParams?,
        config: AppConfig,
        menuButton: JSONObject?,
        extUserInfo: JSONObject
    ) {
        // These are the same globals the window script sets, but _launchOption, the menu button
        // and the ext user info arrive as JSON strings, not objects.
        v8.add("__fcjs_user_data_path", "finfile://usr")
        v8.add("isSupportFinclipWebsocket", "true")
        v8.add("__pageCountLimit", pageFrameCountLimit)
        v8.add("__enableDebug", isDebugMode)
        v8.add(
            "_launchOption",
            buildLaunchOptions(startParams, config)
        )
        val currentNetworkStatus =
            NetworkUtils2.getCurrentStatus(activity)
        val weakNetworkInfo =
            NetworkUtils2.getWeakNetworkInfo(currentNetworkStatus).toString()
        v8.add("__networkStatus", weakNetworkInfo)
        // Unlike the window path, any Activity qualifies here; only a destroyed one is skipped.
        // The flag is a boolean rather than a quoted string.
        if (!activity.isDestroyed) {
            val isNewCanvasSupported = CanvasRegistry.getInstance(activity).enabled
            v8.add("isNewCanvasSupported", isNewCanvasSupported)
        }

        menuButton?.let {
            v8.add("__fcjs_menuButtonBoundingClientRect", it.toString())
        }
        // extUserInfo is non-null here, so __ext_user_info is always defined in V8.
        v8.add("__ext_user_info", extUserInfo.toString())
    }

    @JvmStatic
    fun buildH5InjectScript(isExternal: Boolean, pageFrameCountLimit: Int?): String {
        val builder = StringBuilder()
        // The leading "javascript:" gives the string the form of a javascript: URL, and later
        // repeats parse as statement labels. The bridge stub is installed only when no
        // FinChatJSBridge exists yet.
        builder.append(
            "javascript:window.__fcjs_environment = 'miniprogram'; "
                    + "javascript:if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}; "
        )

        if (isExternal) {
            builder.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
            // A null pageFrameCountLimit is printed as the literal null.
            builder.append("javascript:window.__pageCountLimit = $pageFrameCountLimit; ")
        }

        val script = builder.toString()
        FLog.d("InjectJSToWindow", "script(${if (isExternal) "external " else ""}h5):" + script)
        return script
    }

    @JvmStatic
    fun buildHostInfo(host: Host): JSONObject {
        val hostInfo = JSONObject()
        val userId = host.finAppConfig.userId
        val phone = host.finAppConfig.phone
        val apiHost = host.getFinStoreConfig().apiServer
        val channel = host.finAppConfig.channel
        hostInfo.put("apiServer", apiHost)
        hostInfo.put("appId", host.appId)
        // userId and phone are omitted from the object when empty, rather than sent as blanks.
        if (userId.isNotNullOrEmpty()) {
            hostInfo.put("userId", userId)
        }
        if (phone.isNotNullOrEmpty()) {
            hostInfo.put("phone", phone)
        }

        // channel always ends up present, falling back to the host activity's package name.
        if (channel.isNotNullOrEmpty()) {
            hostInfo.put("channel", channel)
        } else {
            hostInfo.put("channel", host.activity.packageName)
        }

        return hostInfo
    }
}
