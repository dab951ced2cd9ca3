/*
 * Models adjustment progress as idle, processing, a finished Bitmap or an error message, so a when
 * over it needs no else.
 */
package com.app.aiimglarger.data.model

import android.graphics.Bitmap

/**
 * 图片调整状态
 */
sealed class ImageAdjustState {
    object Idle : ImageAdjustState()
    object Processing : ImageAdjustState()
    data class Success(val image: Bitmap) : ImageAdjustState()
    data class Error(val message: String) : ImageAdjustState()
}
