package com.app.aiimglarger.data.network

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * AES-GCM for request params: the params are written as JSON, encrypted with AES/GCM/NoPadding
 * under a fresh random 12-byte IV, and the IV followed by the ciphertext (with its 128-bit tag) is
 * Base64-encoded without line breaks.
 *
 * The key is a setting: the system property [KEY_PROPERTY], else [DEFAULT_KEY]; its UTF-8 text is
 * hashed with SHA-256 into a 256-bit AES key.
 */
object EncryptionUtil {
    private const val KEY_PROPERTY = "photoai.paramsKey"
    private const val DEFAULT_KEY = "aiimglarger-params-key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    fun encryptParams(params: Map<String, Any?>): String =
        encrypt(JSONObject(params).toString(), System.getProperty(KEY_PROPERTY) ?: DEFAULT_KEY)

    fun decryptParams(encryptedBase64: String): String =
        decrypt(encryptedBase64, System.getProperty(KEY_PROPERTY) ?: DEFAULT_KEY)

    /** The scheme above with the given key text; shared with AppProductCipher. */
    internal fun encrypt(plainText: String, keyText: String): String {
        // GCM needs a new IV for every message under the same key, so one is drawn per call.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(keyText), GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // The output is 12 IV bytes, then the ciphertext, then 16 tag bytes; e.g. 10 bytes of text
        // give 38 bytes, or 52 Base64 characters.
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /** Reverses [encrypt]; a wrong key or damaged input fails the GCM tag check and throws. */
    internal fun decrypt(encryptedBase64: String, keyText: String): String {
        val bytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        // This only requires one byte past the IV; input shorter than the 16-byte tag still fails
        // in doFinal.
        require(bytes.size > IV_SIZE) { "encrypted data too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(keyText),
            GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE)
        )
        val plain = cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
        return String(plain, Charsets.UTF_8)
    }

    /**
     * The same key text always hashes to the same 32-byte key, so both sides only need to share
     * the text.
     */
    private fun secretKey(keyText: String): SecretKeySpec =
        SecretKeySpec(
            MessageDigest.getInstance("SHA-256").digest(keyText.toByteArray(Charsets.UTF_8)),
            "AES"
        )
}
