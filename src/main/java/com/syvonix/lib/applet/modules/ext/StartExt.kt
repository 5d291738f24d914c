package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.syvonix.lib.applet.utils.MainHandler

fun Int?.equalsValue(other: Int): Boolean = this == other

fun Int?.orDefault(default: Int): Int = this ?: default

fun String?.orDefault(): String = this ?: ""

fun String?.orEmptyText(): String = this ?: ""

fun String?.ignoreNull(): String = this ?: ""

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun String?.hasText(): Boolean = !isNullOrBlank()

/** The extension of a path's file name ("" when it has none). */
fun String?.fileExtension(): String = this?.getExtension().orEmpty()

/** The file name of a path. */
fun String?.toFileName(): String? = this?.getFileName()

/** The string resource with its arguments, from the app's resources. */
fun Context.getLocalResString(@StringRes id: Int, vararg args: Any?): String = getString(id, *args)

/** The runtime's message with the applet word of the set-up in it. */
fun String.formatAppletText(): String = replaceAppletText()

fun Context.toastOnUiThread(message: String) {
    MainHandler.runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

/** An applet page's path as reports name it: no query, no .html. */
fun String?.toPagePath(): String = removeQuery().removeHtmlSuffix()

fun String.toReportPath(): String = removePrefix("/")

fun defaultIfEmpty(value: String?, default: String?): String? = value.defaultIfEmpty(default)

fun Context.getDensity(): Float = resources.displayMetrics.density

fun Context.dp2px(dp: Float): Int = (dp * getDensity() + 0.5f).toInt()

fun Context.dp2pixelsF(dp: Number): Float = dp.toFloat() * getDensity()

/** The receiver of a background block, held weakly so the queued block doesn't keep it alive. */
class WeakHolder<T>(private val ref: java.lang.ref.WeakReference<T>) {
    val value: T? get() = ref.get()
}

object HandlerHolder {
    fun handler(): android.os.Handler = MainHandler.get()
}

class FunctionCallable<T>(private val function: () -> T) : java.util.concurrent.Callable<T> {
    override fun call(): T = function()
}

fun isNotEmpty(text: CharSequence?): Boolean = text.isNotEmpty()

/** The string helpers, for callers that name them through an object. */
object StringUtils {
    @JvmStatic
    fun replaceAppletName(text: String, appletName: String?): String = text.replaceAppletName(appletName)

    @JvmStatic
    fun nullToEmpty(text: String?): String = text.nullToEmpty()

    @JvmStatic
    fun defaultIfEmpty(text: String?, default: String): String = if (text.isNullOrEmpty()) default else text

    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = text.isNotEmpty()

    @JvmStatic
    fun isValidUrl(url: String?): Boolean = url.isValidUrl()

    /** [path]'s page: without its query and .html. */
    @JvmStatic
    fun getPagePath(path: String?): String = path.toPagePath()
}

/** The number helpers, for callers that name them through an object. */
object NumberUtils {
    @JvmStatic
    fun <T : Number> startsWith(number: T?, prefix: T): Boolean = com.syvonix.lib.applet.modules.ext.startsWith(number, prefix)

    @JvmStatic
    fun <T : Number> orZero(number: T?): T = com.syvonix.lib.applet.modules.ext.orZero(number)
}

/** The bitmap helpers, for callers that name them through an object. */
object BitmapUtils {
    @JvmStatic
    fun captureWebView(webView: com.syvonix.lib.applet.webview.WebView, isLongImage: Boolean): android.graphics.Bitmap? =
        com.syvonix.lib.applet.modules.ext.captureWebView(webView, isLongImage)
}

/** An intent for [cls] with [extras] (strings, numbers, booleans). */
fun createIntent(context: android.content.Context, cls: Class<*>, vararg extras: Pair<String, Any?>): android.content.Intent =
    android.content.Intent(context, cls).apply {
        extras.forEach { (k, v) ->
            when (v) {
                is String -> putExtra(k, v)
                is Int -> putExtra(k, v)
                is Long -> putExtra(k, v)
                is Boolean -> putExtra(k, v)
                null -> putExtra(k, null as String?)
                else -> putExtra(k, v.toString())
            }
        }
    }

fun android.content.Context.dpToPx(dp: Int): Int = dpToPx(this, dp)

/** Registers [receiver] for the app's own broadcasts (not exported, where the system asks). */
fun Context.registerReceiverCompat(receiver: android.content.BroadcastReceiver, filter: android.content.IntentFilter, permission: String?, handler: android.os.Handler?) =
    if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(receiver, filter, permission, handler)
