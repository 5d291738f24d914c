package app.util

object ImageUrls {
    /**
     * True when the url's path ends in .gif, in any letter case; a query string is ignored.
     */
    fun isGif(url: String): Boolean = url.substringBefore('?').endsWith(".gif", ignoreCase = true)
}
