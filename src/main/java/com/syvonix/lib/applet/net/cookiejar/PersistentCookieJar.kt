package com.syvonix.lib.applet.net.cookiejar

import com.syvonix.lib.applet.cookie.store.CookieStore
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookiePersistence
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * An applet's cookies: kept in [store] by their domain and, those with an expiry, in [persistence]
 * under the applet's id, from which a new jar starts. A request gets the unexpired cookies that
 * match its URL; expired ones are dropped from both.
 */
class PersistentCookieJar(
    private val appId: String,
    private val store: CookieStore,
    private val persistence: CookiePersistence
) : AppletCookieJar {

    init {
        persistence.loadAll(appId).groupBy { it.domain }.forEach { (domain, cookies) -> store.addAll(domain, cookies) }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.groupBy { it.domain }.forEach { (domain, list) -> store.addAll(domain, list) }
        persistence.saveAll(appId, cookies.filter { it.persistent })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expired = mutableListOf<Cookie>()
        val valid = mutableListOf<Cookie>()
        // The host and each of its parent domains: the domains whose cookies may match it.
        val labels = url.host.split('.')
        for (i in labels.indices) {
            val cookies = store.get(labels.drop(i).joinToString("."))
            while (cookies.hasNext()) {
                val cookie = cookies.next()
                if (cookie.expiresAt < now) {
                    cookies.remove()
                    expired.add(cookie)
                } else if (cookie.matches(url)) {
                    valid.add(cookie)
                }
            }
        }
        if (expired.isNotEmpty()) persistence.removeAll(appId, expired)
        return valid
    }
}
