/*
 * Persists which applets each user has used as JSON records in a CachedListStore under
 * "/usedapplet". It copies the id, last-use time and use count from a FinApplet and upserts by a
 * per-user key.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

internal class UsedAppletStore(context: Context, enableCache: Boolean) :
    CachedListStore<UsedApplet>(context, enableCache) {

    fun addUsedApplet(applet: FinApplet, userId: String?) {
        upsert(UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed, userId))
    }

    override fun parseEntity(text: String): UsedApplet =
        gson.fromJson(text, UsedApplet::class.java)

    /**
     * A null userId counts as empty, so an applet has one record per user; id "a1" with user "u"
     * gives key "a1u".
     */
    override fun getEntityKey(applet: UsedApplet): String = applet.id + (applet.userId ?: "")

    override fun getPathPrefix(): String = "/usedapplet"

}
