package app.config

/**
 * Whether the web page's ad calls are served; ads run only in Google mode, like the applet ad API.
 */
object AdConfig {
    fun isAdEnabled(): Boolean = GameCacheConfig.googleMode
}
