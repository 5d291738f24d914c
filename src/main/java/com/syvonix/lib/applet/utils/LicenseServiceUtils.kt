/*
 * Forwards SM2 decryption with a Base64 private key, SM2 key retrieval and SHA-256 digests of
 * strings to the service returned by CryptoUtils.getService().
 */
package com.syvonix.lib.applet.utils

object LicenseServiceUtils {

    fun decodeBySM2(data: String,base64PrivateKey:String): String? {
        return CryptoUtils.getService().decodeBySM2(data,base64PrivateKey)
    }

    fun getSM2Key(): Map<String,String> {
        return CryptoUtils.getService().getSM2Key()
    }

    fun messageDigestSha256(data: String): String {
        return CryptoUtils.getService().messageDigestBySHA(data)
    }
}
