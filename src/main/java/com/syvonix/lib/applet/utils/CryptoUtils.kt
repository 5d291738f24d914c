package com.syvonix.lib.applet.utils

// Small working replacement for the vendor crypto SDK core's calls (the SDK is not a public
// package): SM4 under the SDK's content marker, the SM3 and SHA-256 digests, SM2 key pairs and
// decryption (Bouncy Castle's).

import android.util.Base64
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/** The vendor crypto SDK's entry, as the runtime reaches it; it is its own service (the SDK core's manager). */
class CryptoUtils private constructor() {

    val service: CryptoUtils get() = this

    /** [content]'s SM3 digest, in lower-case hex. */
    fun messageDigestBySM(content: String): String {
        return MD5Utils.hex(sm3(content.toByteArray(Charsets.UTF_8)))
    }

    /** [data]'s SHA-256 digest, in lower-case hex. */
    fun messageDigestBySHA(data: String): String =
        MD5Utils.hex(MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8)))

    /** A new SM2 key pair (curve sm2p256v1), Base64: "publicKey" the uncompressed point, "privateKey" the scalar. */
    fun getSM2Key(): Map<String, String> {
        val generator = ECKeyPairGenerator().apply { init(ECKeyGenerationParameters(sm2Domain, SecureRandom())) }
        val pair = generator.generateKeyPair()
        val publicKey = (pair.public as ECPublicKeyParameters).q.getEncoded(false)
        val privateKey = (pair.private as ECPrivateKeyParameters).d.toByteArray()
        return mapOf("publicKey" to Base64.encodeToString(publicKey, Base64.NO_WRAP), "privateKey" to Base64.encodeToString(privateKey, Base64.NO_WRAP))
    }

    /** [data] (Base64 of an SM2 ciphertext, C1C3C2) decrypted with [base64PrivateKey] as UTF-8; null when it doesn't decrypt. */
    fun decodeBySM2(data: String, base64PrivateKey: String): String? = try {
        val key = ECPrivateKeyParameters(BigInteger(1, Base64.decode(base64PrivateKey, Base64.NO_WRAP)), sm2Domain)
        val input = Base64.decode(data, Base64.NO_WRAP)
        String(SM2Engine(SM2Engine.Mode.C1C3C2).apply { init(false, key) }.processBlock(input, 0, input.size), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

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
            sm3(CryptoUtils::class.java.`package`!!.name.toByteArray(Charsets.UTF_8)).copyOf(16)
        }

        private fun sm3(input: ByteArray) = ByteArray(32).also { SM3Digest().run { update(input, 0, input.size); doFinal(it, 0) } }

        @JvmStatic
        val instance: CryptoUtils by lazy { CryptoUtils() }

        @JvmStatic
        val sm: CryptoUtils get() = instance

        @JvmStatic
        fun getSdkCore(): CryptoUtils = instance

        fun getService(): CryptoUtils = instance

        private val sm2Domain: ECDomainParameters by lazy { ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")) }
    }
}
