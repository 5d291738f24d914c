/*
 * Keeps DomainCrt entries as a line-per-entry list under "/domaincrt/<scope>", with the list
 * cached in memory; entries are keyed by domain, so upsert replaces any entry for the same domain.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

internal class DomainCrtStore(
    context: Context,
    private val scope: String
) : CachedListStore<DomainCrt>(context) {

    override fun parseEntity(text: String): DomainCrt? {
        return gson.fromJson(text, DomainCrt::class.java)
    }

    override fun getEntityKey(e: DomainCrt): String {
        return e.domain
    }

    override fun getPathPrefix(): String {
        return "/domaincrt/$scope"
    }

}
