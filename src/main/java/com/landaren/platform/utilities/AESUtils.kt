/*
 * encrypt draws a fresh random IV on each call, so the same text gives different output each time.
 * decrypt takes the IV back from the first 16 decoded bytes.
 */
package com.landaren.platform.utilities

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES for values passed between the apps of the platform (e.g. the cross-app auth ticket, which
 * travels in a deep link). Both sides share [KEY]; values are URL-safe Base64(iv + ciphertext).
 */
object AESUtils {
    private const val KEY = "LdPlatformAuth#2024!CrossAppKey."
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_LENGTH = 16
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    private val keySpec by lazy { SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES") }

    @JvmStatic
    fun encrypt(data: String): String {
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv))
        // Example: 5 bytes of text pad to one 16-byte block. With the IV that makes 32 bytes,
        // which encode to 43 characters without padding.
        return Base64.encodeToString(iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8)), FLAGS)
    }

    @JvmStatic
    fun decrypt(data: String): String {
        val bytes = Base64.decode(data, FLAGS)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Input that decodes to fewer than 16 bytes makes IvParameterSpec throw; a wrong key or
        // altered data usually fails in doFinal with a padding error.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(bytes, 0, IV_LENGTH))
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }
}
