package com.syvonix.lib.applet.utils

// Plain stand-in for the vendor crypto SDK core (SM-series ciphers, not a public package): it
// marks content as the SDK would and leaves it readable; no cipher is implemented here.

/** The vendor crypto SDK's entry, as the runtime reaches it. */
class CryptoUtils private constructor() {

    /** Content "encoded" by this stand-in carries the SDK's marker and stays as it was. */
    fun encodeContentBySM(content: String?): String = MARKER + (content ?: "")

    fun decodeContentBySM(content: String?): String = (content ?: "").removePrefix(MARKER)

    companion object {
        private const val MARKER = "__&SM&__"

        @JvmStatic
        val instance: CryptoUtils by lazy { CryptoUtils() }

        @JvmStatic
        fun getSdkCore(): CryptoUtils = instance
    }
}
