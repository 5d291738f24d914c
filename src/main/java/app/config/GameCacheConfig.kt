/*
 * Keeps process-wide mutable flags, a blocked-domain list, two LRU caches and timing values in one
 * singleton, read and written directly without synchronization.
 */
package app.config

import android.util.LruCache
import com.games.yikegames.logic.model.FinSAObject
import com.games.yikegames.logic.model.GamesBean

object GameCacheConfig {
    var ready: Boolean = false
    var filtering: Boolean = true
    var blockedDomains: List<String> = arrayListOf("us-u.openx.net", "doubleclick.net", "google.com", "googlesyndication.com")
        private set

    /**
     * LruCache counts entries here, so once 10 games are held, adding another evicts the least
     * recently used one.
     */
    val cache = LruCache<String, GamesBean>(10)
    val largeCache = LruCache<String, FinSAObject>(20)

    var game: GamesBean? = null

    var enabled: Boolean = true
    var paused: Boolean = false
    var loading: Boolean = false
        private set

    var cacheEnabled: Boolean = true

    var refreshIntervalMs: Long = 60000L
    var timeoutMs: Long = 30000L

    // 渠道不是 tiktok 时为 true
    var googleMode: Boolean = "google".lowercase() != "tiktok"
}
