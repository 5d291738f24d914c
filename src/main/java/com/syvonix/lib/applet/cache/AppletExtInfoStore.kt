package com.syvonix.lib.applet.cache

import android.content.Context

/** Extra info kept per applet (its key/value pairs), beside its stored record. */
internal class AppletExtInfoStore(context: Context, cacheEnabled: Boolean) :
    MemoryCacheStore<AppletExtInfoStore.ExtInfo>(context, cacheEnabled) {

    class ExtInfo(val appId: String, val values: Map<String, String?>)

    override fun getPathPrefix(): String = "/appletextinfo"

    override fun getKey(t: ExtInfo): String = t.appId

    override fun parse(text: String): ExtInfo? = gson.fromJson(text, ExtInfo::class.java)

    fun remove(appId: String) = deleteByKey(appId)
}
