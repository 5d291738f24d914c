package com.syvonix.lib.applet.cache

import android.content.Context

/** The last rendered HTML of an applet's first page, shown while the applet starts again. */
internal class RenderingCacheStore(context: Context) : MemoryCacheStore<RenderingCacheStore.Rendering>(context) {

    class Rendering(val appId: String, val path: String?, val html: String?)

    override fun getPathPrefix(): String = "/renderingcache"

    override fun getKey(t: Rendering): String = t.appId

    override fun parse(text: String): Rendering? = gson.fromJson(text, Rendering::class.java)
}
