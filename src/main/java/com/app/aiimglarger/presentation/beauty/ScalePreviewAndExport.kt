/*
 * Makes two bitmaps from one original, each from the original on its own: a display image capped
 * at 1024px on its longest side and an export image capped at 2048px. A 1500px image is scaled for
 * display but copied unchanged for export.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import android.util.Log

import kotlinx.coroutines.CoroutineScope

/**
 * 结果返回一个 Pair，贮存: Pair(DISPLAY(1024), EXPORT(2048))
 * 生成双规格像：显示图(1024) && 导出图(2048)
 */
internal class ScalePreviewAndExport(private val originalBitmap: Bitmap) :
    suspend (CoroutineScope) -> Pair<Bitmap, Bitmap> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Bitmap, Bitmap> {
        // 显示缓存：1024px (用于实时预览)
        val displayBmp =
            if (originalBitmap.width <= 1024 && originalBitmap.height <= 1024) {
                // Keeps the original's config, falls back to ARGB_8888 when it is null, and makes
                // the copy mutable.
                originalBitmap.copy(originalBitmap.config ?: Bitmap.Config.ARGB_8888, true)
            } else {
                // Example: 4096x2048 gives scale 0.25, so 1024x512.
                val scale = 1024f / maxOf(originalBitmap.width, originalBitmap.height)
                val w = (originalBitmap.width * scale).toInt()
                val h = (originalBitmap.height * scale).toInt()
                Log.d("BeautyViewModel", "🔽 缩放预览图: ${originalBitmap.width}x${originalBitmap.height} -> ${w}x$h")
                Bitmap.createScaledBitmap(originalBitmap, w, h, true)
            }

        // 导出缓存：2048px (用于保存)
        val exportBmp =
            if (originalBitmap.width <= 2048 && originalBitmap.height <= 2048) {
                originalBitmap.copy(originalBitmap.config ?: Bitmap.Config.ARGB_8888, true)
            } else {
                // Example: 4096x2048 gives scale 0.5, so 2048x1024, half the original size.
                val scale = 2048f / maxOf(originalBitmap.width, originalBitmap.height)
                val w = (originalBitmap.width * scale).toInt()
                val h = (originalBitmap.height * scale).toInt()
                Log.d("BeautyViewModel", "💎 缩放导出图: ${originalBitmap.width}x${originalBitmap.height} -> ${w}x$h")
                Bitmap.createScaledBitmap(originalBitmap, w, h, true)
            }

        // First is the display bitmap and second the export bitmap, so callers depend on this
        // order.
        return Pair(displayBmp, exportBmp)
    }
}
