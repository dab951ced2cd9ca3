/*
 * Runs a bitmap through up to three stages, light, then color, then detail, on a mutable ARGB_8888
 * copy of the input. Each stage runs only when its parameter flag is set, and it takes the
 * previous stage's output. An OutOfMemoryError or any exception returns the untouched input
 * instead of a partial result.
 */
package com.app.aiimglarger.domain.processor

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.model.ImageAdjustParameters
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the light, color and detail adjustments to a copy of the input bitmap.
 * Falls back to the input bitmap on failure.
 */
internal class ApplyAdjustmentsBlock(
    private val inputBitmap: Bitmap,
    private val parameters: ImageAdjustParameters,
    private val processor: ImageAdjustProcessor
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        return try {
            Log.d("ImageAdjustProcessor", "开始应用图片调整...")

            // Stages never see the input itself. If copy returns null, the !! below throws, and
            // the Exception branch returns the input.
            var result = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)

            if (parameters.hasLightAdjustments()) {
                result = processor.applyLightAdjustments(result!!, parameters)
            }
            if (parameters.hasColorAdjustments()) {
                result = processor.applyColorAdjustments(result!!, parameters)
            }
            if (parameters.hasDetailAdjustments()) {
                result = processor.applyDetailAdjustments(result!!, parameters)
            }

            Log.d("ImageAdjustProcessor", "图片调整应用完成")
            result
        } catch (e: OutOfMemoryError) {
            Log.e("ImageAdjustProcessor", "❌ 图片调整OOM，返回原图", e)
            // Requests a collection after the OOM before falling back to the input.
            System.gc()
            inputBitmap
        } catch (e: Exception) {
            Log.e("ImageAdjustProcessor", "应用图片调整失败", e)
            inputBitmap
        }
    }
}
