package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject

/** The runtime's one Gson. */
@get:JvmName("gSonInstance")
val gSon: Gson by lazy { GsonBuilder().create() }

fun getGSon(): Gson = gSon

fun getEventRecorder(): AppletEventRecorder = eventRecorder

/** The same Gson, for callers that name it as an object. */
object GSon {
    fun toJson(any: Any?): String = gSon.toJson(any)
    fun <T> fromJson(json: String?, cls: Class<T>): T = gSon.fromJson(json, cls)
}

/** Whether the device has a network it can reach. */
object NetworkUtils {
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true || cm.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = isNetworkConnected(context)

    /** The kind of network the device is on: wifi, mobile, ethernet, or none. */
    @JvmStatic
    fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }
}

fun isNetworkConnected(context: Context): Boolean = NetworkUtils.isNetworkConnected(context)

/** The payload of onWeakNetworkChange. */
fun buildNetworkJson(connected: Boolean): JSONObject = JSONObject().put("weakNet", !connected)

/** The kind of network the device is on ("wifi", "4g", ...), or null when it has none. */
object NetworkUtils2 {
    @JvmStatic
    fun getNetworkType(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val info = cm.activeNetworkInfo ?: return null
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> "4g"
            else -> info.typeName
        }
    }

    /** Whether the device is on a network now. */
    @JvmStatic
    fun getCurrentStatus(context: Context): Boolean = isNetworkConnected(context)

    /** The weak-network payload for [connected], as onWeakNetworkChange sends it. */
    @JvmStatic
    fun getWeakNetworkInfo(connected: Boolean): JSONObject = buildNetworkJson(connected)
}

/** The device's description that the store's server is sent with a request. */
class DeviceManager(private val context: Context) {
    fun getDeviceInfo(): String = gSon.toJson(
        mapOf("brand" to android.os.Build.BRAND, "model" to android.os.Build.MODEL, "systemVersion" to android.os.Build.VERSION.RELEASE, "platform" to "android")
    )
}

/** The permission the runtime's broadcasts between its processes are sent with: only this app holds it. */
fun broadcastPermission(context: Context): String = "${context.packageName}.permission.FIN_APPLET_BROADCAST"
