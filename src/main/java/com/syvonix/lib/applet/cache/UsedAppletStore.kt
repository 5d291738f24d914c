package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(context: Context, enableCache: Boolean) :
    CachedListStore<UsedApplet>(context, enableCache) {

    fun addUsedApplet(applet: FinApplet, userId: String?) {
        save(UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed, userId))
    }

    override fun fromJson(body: String): UsedApplet =
        getGson().fromJson(body, UsedApplet::class.java)

    /**
     * A null userId adds nothing, so it shares the entry of an empty userId for the same applet.
     */
    override fun getKey(applet: UsedApplet): String = applet.id + (applet.userId ?: "")

    override fun getPathPrefix(): String = "/usedapplet"

}
