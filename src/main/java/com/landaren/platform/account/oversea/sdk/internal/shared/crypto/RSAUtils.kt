/*
 * Encrypts strings for the server with an embedded RSA public key, parsed once on first use.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Encrypts account names and passwords for the server with the project's RSA public key
 * (RSA/ECB/PKCS1Padding, Base64 without line breaks). Only the server holds the private key.
 */
object RSAUtils {
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    /**
     * Base64 of an X.509 public key, which must match the private key the server holds.
     */
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp/cdY7CzFgLssMY2T1s6CGnNl9hiuR6y6/DP3WiExhD7EKkw1ySo6hd0Pt+cl2a3Ls9isg82dA9DvFG1aI+NMM/LPpZGRAwttm+OQW/L4ElG0P2xIEvDNnZ8rrjpfWDJIcM4kdG5JCfIKzS21t6e0GMSiFgZqL0+Bf0Bm/qQzjpMHNzUut1C5mYOVAGpC78Z5Qa3LjGX3zowJXQxi4V9VkFZEB360G82DfFPvAGjoM/orEu2HJh7SkPy1IKGwyovh2Evf61A/6cBgPBuqQew7vF7E7xWG32Ego5oD2soSX3YLjgxD+bjpJP+Pv2GdRy6ajXv86j5Gt9i/XYCC7sbDQIDAQAB"

    /**
     * Lazy, so a key that does not parse shows up only on the first encrypt call, as an exception
     * from that call.
     */
    private val publicKey: PublicKey by lazy {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)))
    }

    @JvmStatic
    fun encryptByPublicKey(data: String): String {
        // A new Cipher is made on each call because Cipher instances are not thread-safe.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // PKCS#1 v1.5 padding randomizes the output, so equal inputs give different results. It
        // also limits input to the key size minus 11 bytes, and longer UTF-8 data throws in
        // doFinal.
        return Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
