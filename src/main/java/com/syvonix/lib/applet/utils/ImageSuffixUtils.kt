package com.syvonix.lib.applet.utils

import okhttp3.Response

object ImageSuffixUtils {

    /** The file suffix of the image a response carries, by its content type (else by its url's name; ".png" when neither tells). */
    @JvmStatic
    fun getSuffix(response: Response): String {
        when (response.body?.contentType()?.subtype?.lowercase()) {
            "jpeg", "jpg" -> return ".jpg"
            "png" -> return ".png"
            "gif" -> return ".gif"
            "webp" -> return ".webp"
            "bmp" -> return ".bmp"
        }
        val name = response.request.url.encodedPath.substringAfterLast('/')
        return name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 4 }?.let { ".$it" } ?: ".png"
    }
}
