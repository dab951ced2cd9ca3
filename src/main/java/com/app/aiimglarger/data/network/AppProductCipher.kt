package com.app.aiimglarger.data.network

import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * AES-GCM for the upscale endpoints' payloads, the same scheme as EncryptionUtil (JSON, random
 * 12-byte IV prepended, Base64 without line breaks) under its own key: the system property
 * "u2.payloadKey", else a default.
 */
@Singleton
class AppProductCipher @Inject constructor() {
    fun encryptPayload(payload: Map<String, Any?>): String =
        EncryptionUtil.encrypt(JSONObject(payload).toString(), payloadKey())

    fun decryptPayload(encryptedBase64: String): String =
        EncryptionUtil.decrypt(encryptedBase64, payloadKey())

    /**
     * Read on every call, so setting the property later changes the key at once; encrypting and
     * decrypting sides must use the same text.
     */
    private fun payloadKey(): String = System.getProperty("u2.payloadKey") ?: "aiimglarger-payload-key"
}
