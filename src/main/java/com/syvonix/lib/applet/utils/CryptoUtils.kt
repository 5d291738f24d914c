package com.syvonix.lib.applet.utils

// Small working replacement for the vendor crypto SDK core's SM calls (the SDK is not a public
// package): SM4 (Bouncy Castle's) under the SDK's content marker.

import android.util.Base64
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter

/** The vendor crypto SDK's entry, as the runtime reaches it. */
class CryptoUtils private constructor() {

    /** [content] SM4-encrypted (PKCS7 padded, Base64) behind the SDK's marker. */
    fun encodeContentBySM(content: String?): String =
        MARKER + Base64.encodeToString(sm4(true, (content ?: "").toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /** The content [encodeContentBySM] made; "" for anything it didn't make. */
    fun decodeContentBySM(content: String?): String = try {
        String(sm4(false, Base64.decode((content ?: "").removePrefix(MARKER), Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    private fun sm4(encrypt: Boolean, input: ByteArray): ByteArray {
        val cipher = PaddedBufferedBlockCipher(SM4Engine())
        cipher.init(encrypt, KeyParameter(key))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        return out.copyOf(n + cipher.doFinal(out, n))
    }

    companion object {
        private const val MARKER = "__&SM&__"

        /** The SDK's content key: the SM3 digest of its package name, first 16 bytes. */
        private val key: ByteArray by lazy {
            val name = CryptoUtils::class.java.`package`!!.name.toByteArray(Charsets.UTF_8)
            val digest = ByteArray(32)
            SM3Digest().run { update(name, 0, name.size); doFinal(digest, 0) }
            digest.copyOf(16)
        }

        @JvmStatic
        val instance: CryptoUtils by lazy { CryptoUtils() }

        @JvmStatic
        val sm: CryptoUtils get() = instance

        @JvmStatic
        fun getSdkCore(): CryptoUtils = instance
    }
}
