/*
 * Shrinks a preview bitmap so its longest side fits ImageAdjustProcessor.LIVE_PREVIEW_SIZE,
 * keeping the aspect ratio and never letting a side fall below 1.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor
import kotlinx.coroutines.CoroutineScope

/** 将预览图缩小到最长边 512 以内，宽高至少为 1 */
internal class LivePreviewScaler(
    private val previewBitmap: Bitmap
) : suspend (CoroutineScope) -> Bitmap {

    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        return if (previewBitmap.width <= ImageAdjustProcessor.LIVE_PREVIEW_SIZE && previewBitmap.height <= ImageAdjustProcessor.LIVE_PREVIEW_SIZE) {
            // Input within the bound is still copied, so this branch hands back a new mutable
            // bitmap that can change without touching previewBitmap.
            previewBitmap.copy(previewBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } else {
            val scale = ImageAdjustProcessor.LIVE_PREVIEW_SIZE.toFloat() / maxOf(previewBitmap.width, previewBitmap.height)
            val scaledWidth = (previewBitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (previewBitmap.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(previewBitmap, scaledWidth, scaledHeight, true)
        }
    }
}
