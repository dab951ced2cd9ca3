/*
 * Declares the parameter encryption used for PhotoAI requests. In one direction, a map of named,
 * possibly null, values becomes a single encrypted string. In the other, an encrypted Base64
 * string is turned back into plain text. The @Throws lists expose the javax.crypto and
 * java.security key, algorithm, padding and block-size failures to Java callers as checked
 * exceptions, so they must be caught or declared there.
 */
package com.app.aiimglarger.data.network

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * PhotoAI 请求参数加密协议。
 */
interface PhotoAIRequestCipher {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptParams(params: Map<String, Any?>): String

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptParams(encryptedBase64: String): String
}
