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
