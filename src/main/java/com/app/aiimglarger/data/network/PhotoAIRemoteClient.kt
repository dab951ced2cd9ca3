/*
 * Contract for uploading an image and querying a remote task's status once.
 */
package com.app.aiimglarger.data.network

import android.graphics.Bitmap

/**
 * PhotoAI 远程调用抽象。
 */
interface PhotoAIRemoteClient {

    suspend fun uploadImage(
        bitmap: Bitmap,
        type: Int,
        username: String,
        scaleRadio: Int?,
        progressCallback: (Float) -> Unit
    ): String

    /**
     * Returns a pair read as status, then result.
     */
    suspend fun checkStatusOnce(taskCode: String, type: Int, scaleRadio: Int?): Pair<String, String>
}
