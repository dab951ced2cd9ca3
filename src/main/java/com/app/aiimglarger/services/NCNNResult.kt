/*
 * Sealed outcome: Success carries the bitmap and elapsed milliseconds, and Error carries a message
 * with an optional cause.
 */
package com.app.aiimglarger.services

import android.graphics.Bitmap

/**
 * NCNN处理结果封装
 */
sealed class NCNNResult {
    data class Success(val bitmap: Bitmap, val processingTimeMs: Long) : NCNNResult()
    data class Error(val message: String, val exception: Throwable? = null) : NCNNResult()
}
