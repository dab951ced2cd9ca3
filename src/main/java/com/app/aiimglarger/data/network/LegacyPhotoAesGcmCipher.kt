/*
 * Adapts the EncryptionUtil helper to the injectable PhotoAIRequestCipher interface, passing
 * encryption and decryption through unchanged.
 */
package com.app.aiimglarger.data.network

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LegacyPhotoAesGcmCipher @Inject constructor() : PhotoAIRequestCipher {
    override fun encryptParams(params: Map<String, Any?>): String {
        return EncryptionUtil.encryptParams(params)
    }

    override fun decryptParams(encryptedBase64: String): String {
        return EncryptionUtil.decryptParams(encryptedBase64)
    }
}
