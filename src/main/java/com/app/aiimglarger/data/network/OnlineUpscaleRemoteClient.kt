/*
 * Declares the contract for uploading an image for online upscaling and for a single status check
 * that returns a pair.
 */
package com.app.aiimglarger.data.network

import android.graphics.Bitmap

interface OnlineUpscaleRemoteClient {
    suspend fun uploadImage(
        bitmap: Bitmap,
        username: String,
        scaleRadio: Int,
        progressCallback: (Float) -> Unit
    ): String

    suspend fun checkStatusOnce(
        taskCode: String,
        scaleRadio: Int?
    ): Pair<String, String>
}
