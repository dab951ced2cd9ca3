/*
 * Results a processing run can report: a finished output with its type, time and sizes, a progress
 * value with its step, or an error.
 */
package com.app.aiimglarger.data.model

import android.net.Uri

sealed class ProcessingResult {
    data class Success(
        val outputUri: Uri,
        val outputMimeType: String,
        val processingTime: Long,
        val originalSize: ImageSize,
        val outputSize: ImageSize
    ) : ProcessingResult()

    data class Progress(
        val progress: Float,
        val currentStep: String
    ) : ProcessingResult()

    /**
     * exception defaults to null when only a message is known.
     */
    data class Error(
        val message: String,
        val exception: Throwable? = null
    ) : ProcessingResult()
}
