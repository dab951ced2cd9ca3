/*
 * Builds a live-preview bitmap whose longest side is at most 512px. Larger images are scaled down
 * proportionally, and smaller ones get a mutable copy.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.CoroutineScope

/**
 * 缩放预览图 -> 最长边不超过 512px，否则复制原图
 */
internal class ScaleLivePreview(private val previewBitmap: Bitmap) :
    suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        val previewMax = 512
        return if (previewBitmap.width > previewMax || previewBitmap.height > previewMax) {
            // The longer side sets the scale, so 2000x1000 gives 0.256 and a 512x256 result.
            // coerceAtLeast(1) stops a very thin side reaching zero: 4000x2 gives height 0 before
            // coercion.
            val scale = previewMax.toFloat() / maxOf(previewBitmap.width, previewBitmap.height)
            Bitmap.createScaledBitmap(
                previewBitmap,
                (previewBitmap.width * scale).toInt().coerceAtLeast(1),
                (previewBitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else {
            previewBitmap.copy(previewBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        }
    }
}
