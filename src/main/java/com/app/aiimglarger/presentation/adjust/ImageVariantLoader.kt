/*
 * Turns one source bitmap into three separate bitmaps, each bounded on its longest side: an
 * editing preview bounded at 1024, an export image bounded by ImageAdjustProcessor.PREVIEW_SIZE
 * and a filter thumbnail bounded by FILTER_PREVIEW_SIZE. It is a suspend function object, so
 * callers invoke it with a scope and unpack the Triple in preview, export, filter order.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor
import kotlinx.coroutines.CoroutineScope

/**
 * 图片变体加载器（职责：将原始 Bitmap 生成预览图、导出图、Filter 用缩略图三个变体）
 * SRP：只负责图片尺寸变换，不含任何 Flow 状态操作
 */
internal class ImageVariantLoader(
    private val originalBitmap: Bitmap
) : suspend (CoroutineScope) -> Triple<Bitmap, Bitmap, Bitmap> {

    /** Returns Triple(previewBmp, exportBmp, filterPreviewBmp) */
    override suspend fun invoke(scope: CoroutineScope): Triple<Bitmap, Bitmap, Bitmap> {
        // 1. 预览图（最长边 1024）
        val previewBmp = if (originalBitmap.width <= 1024 && originalBitmap.height <= 1024) {
            // An image already within the bound is copied, not returned as is, so the preview is a
            // mutable bitmap apart from the original; a null config falls back to ARGB_8888.
            originalBitmap.copy(originalBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } else {
            // Dividing by the longest side keeps the aspect ratio: a 4000x3000 source gives scale
            // 0.256, so 1024x768.
            val scale = 1024f / maxOf(originalBitmap.width, originalBitmap.height)
            val scaledW = (originalBitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledH = (originalBitmap.height * scale).toInt().coerceAtLeast(1)
            Log.d("ImageAdjustViewModel", "🔽 缩放预览图: ${originalBitmap.width}x${originalBitmap.height} -> ${scaledW}x${scaledH}")
            // coerceAtLeast(1), as in LivePreviewScaler, stops a very thin image from rounding a side down to 0.
            Bitmap.createScaledBitmap(originalBitmap, scaledW, scaledH, true)
        }

        // 2. 导出图（最长边 2048）
        val exportBmp = if (originalBitmap.width <= ImageAdjustProcessor.PREVIEW_SIZE && originalBitmap.height <= ImageAdjustProcessor.PREVIEW_SIZE) {
            // The bound check and the scale both use the one PREVIEW_SIZE constant, so changing it
            // moves both.
            originalBitmap.copy(originalBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } else {
            val scale = ImageAdjustProcessor.PREVIEW_SIZE.toFloat() / maxOf(originalBitmap.width, originalBitmap.height)
            val scaledW = (originalBitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledH = (originalBitmap.height * scale).toInt().coerceAtLeast(1)
            Log.d("ImageAdjustViewModel", "💎 缩放导出图: ${originalBitmap.width}x${originalBitmap.height} -> ${scaledW}x${scaledH}")
            Bitmap.createScaledBitmap(originalBitmap, scaledW, scaledH, true)
        }

        // 3. Filter 预览图（最长边 300，小图时复用previewBmp）
        val filterPreviewBmp = if (originalBitmap.width <= ImageAdjustProcessor.FILTER_PREVIEW_SIZE && originalBitmap.height <= ImageAdjustProcessor.FILTER_PREVIEW_SIZE) {
            // Copies the preview, not the original, so the thumbnail is its own mutable bitmap,
            // separate from previewBmp.
            previewBmp.copy(previewBmp.config ?: Bitmap.Config.ARGB_8888, true)
        } else {
            // Scales straight from the original, so the thumbnail does not depend on the preview's
            // size.
            val scale = ImageAdjustProcessor.FILTER_PREVIEW_SIZE.toFloat() / maxOf(originalBitmap.width, originalBitmap.height)
            val scaledW = (originalBitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledH = (originalBitmap.height * scale).toInt().coerceAtLeast(1)
            Log.d("ImageAdjustViewModel", "🎨 创建滤镜预览图: ${originalBitmap.width}x${originalBitmap.height} -> ${scaledW}x${scaledH}")
            Bitmap.createScaledBitmap(originalBitmap, scaledW, scaledH, true)
        }

        // Callers read position one as preview, two as export and three as filter thumbnail.
        return Triple(previewBmp, exportBmp, filterPreviewBmp)
    }
}
