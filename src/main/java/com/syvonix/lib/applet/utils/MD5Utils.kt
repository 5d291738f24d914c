/*
 * Strings are hashed from their bytes in the platform's default charset, with null hashed as
 * empty. Files are streamed in 8 KB chunks rather than read whole.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.security.MessageDigest

/** MD5 hex digests (lower case) of strings and files. */
object MD5Utils {

    @JvmStatic
    fun getMD5String(text: String?): String = hex(MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray()))

    @JvmStatic
    fun getMD5(text: String?): String = getMD5String(text)

    @JvmStatic
    fun md5(text: String?): String = getMD5String(text)

    /** The file's MD5, or "" when it can't be read. */
    @JvmStatic
    fun fileMD5(file: File): String {
        // A folder or a missing path gives "", which never equals a 32-character digest.
        if (!file.isFile) return ""
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return hex(digest.digest())
    }

    /**
     * Each byte becomes two hex digits, so an MD5 digest gives 32 characters.
     */
    internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
