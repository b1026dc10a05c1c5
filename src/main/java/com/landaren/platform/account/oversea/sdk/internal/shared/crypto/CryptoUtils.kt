/*
 * Encrypts and decrypts stored strings with one AES-GCM key per install. initKeyset must run
 * first; until then encrypt and decrypt throw. It reuses the Base64 key from private preferences,
 * or generates a 256-bit key and saves it. Each value is a 12-byte random IV followed by the
 * ciphertext and tag, Base64 without line wrapping.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.crypto

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts what the SDK stores on the device (tracking events). The AES key is made once per
 * install and kept in the SDK's private preferences; values are Base64(iv + AES-GCM ciphertext).
 */
object CryptoUtils {
    private const val PREF_NAME = "porte_os_keyset"
    private const val KEY_AES = "aes_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Every value starts with the IV, and the tag is 16 bytes, so a value holds at least 28 bytes
     * before Base64.
     */
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    @Volatile
    private var key: SecretKey? = null

    @JvmStatic
    @Synchronized
    fun initKeyset(context: Context) {
        // This check runs under the lock, so concurrent calls generate and store only one key.
        if (key != null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_AES, null)
        key = if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            // apply writes the preference asynchronously, but the key is usable in memory right
            // away.
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                prefs.edit().putString(KEY_AES, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).apply()
            }
        }
    }

    private fun requireKey(): SecretKey = key ?: throw IllegalStateException("CryptoUtils.initKeyset has not been called")

    @JvmStatic
    fun encrypt(plain: String): String {
        // A fresh random IV on every call means the same plain text never gives the same output.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, requireKey(), GCMParameterSpec(TAG_BITS, iv))
        // Joins the arrays, so a 5-byte plain text gives 12 + 5 + 16 = 33 bytes before Base64.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @JvmStatic
    fun decrypt(encrypted: String): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Reads the IV from the first 12 bytes. A changed value or a different key fails the tag
        // check in doFinal, which throws.
        cipher.init(Cipher.DECRYPT_MODE, requireKey(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
        // Decrypts everything after the IV, tag included.
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }
}
