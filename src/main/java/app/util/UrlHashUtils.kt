package app.util

import java.security.MessageDigest

/**
 * Stable file-name-safe hash of a URL (hex MD5).
 */
object UrlHashUtils {
    fun hash(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
