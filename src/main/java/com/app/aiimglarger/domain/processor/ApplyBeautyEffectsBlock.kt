/*
 * Runs face-local beauty stages in a fixed order on a mutable ARGB_8888 copy of the input: skin,
 * eyes, brows, lips, then reshape. Each stage is gated by a parameter flag. Without face data, or
 * if the copy fails, nothing runs and the input comes back as is. The input is never recycled
 * here. Only the working copy and the intermediate stage outputs are, and on OOM or exception the
 * current working bitmap is recycled and the input returned.
 */
package com.app.aiimglarger.domain.processor

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.FaceData
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the local beauty effects (skin, eyes, brows, lips, face shape) to a copy of the input.
 * Falls back to the input bitmap when there is no face data or processing fails.
 */
internal class ApplyBeautyEffectsBlock(
    private val faceData: FaceData?,
    private val inputBitmap: Bitmap,
    private val parameters: BeautyParameters,
    private val processor: BeautyProcessorNew
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        // Declared outside the try so that both catch branches can recycle whatever bitmap was
        // current when the failure happened.
        var workingBitmap: Bitmap? = null

        return try {
            if (faceData == null) {
                Log.w("BeautyProcessor", "❌ 没有人脸数据，跳过局部美颜")
                return inputBitmap
            }

            workingBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)
            if (workingBitmap == null) {
                Log.e("BeautyProcessor", "❌ Bitmap复制失败")
                return inputBitmap
            }

            // Taken once from the input and passed as floats to the eye, brow, lip and reshape
            // stages, even after a stage has replaced the working bitmap.
            val imgWidth = inputBitmap.width.toFloat()
            val imgHeight = inputBitmap.height.toFloat()

            if (parameters.hasSkinEffects()) {
                // Unlike the later stages, this result is assigned as is, without comparing it to
                // the previous working bitmap or recycling it.
                workingBitmap = processor.applySkinEnhancement(workingBitmap, parameters, faceData)
            }

            if (parameters.hasEyeEffects()) {
                val bitmap = processor.applyEyeEnhancementLocal(
                    workingBitmap,
                    faceData,
                    imgWidth,
                    imgHeight,
                    parameters
                )
                // A null result or the same instance keeps the current bitmap. Only a distinct new
                // bitmap causes the old one to be recycled and replaced, so the instance still in
                // use is not recycled.
                if (bitmap != null && bitmap != workingBitmap) {
                    workingBitmap.recycle()
                    workingBitmap = bitmap
                }
            }

            if (parameters.hasBrowEffects()) {
                val bitmap = processor.applyBrowEnhancementLocal(
                    workingBitmap,
                    faceData,
                    imgWidth,
                    imgHeight,
                    parameters
                )
                if (bitmap != null && bitmap != workingBitmap) {
                    workingBitmap.recycle()
                    workingBitmap = bitmap
                }
            }

            if (parameters.hasLipEffects()) {
                val bitmap = processor.applyLipColorEnhancementLocal(
                    workingBitmap,
                    faceData,
                    imgWidth,
                    imgHeight,
                    parameters
                )
                if (bitmap != null && bitmap != workingBitmap) {
                    workingBitmap.recycle()
                    workingBitmap = bitmap
                }
            }

            if (parameters.hasFaceReshape()) {
                val bitmap = processor.applyFaceReshape(
                    workingBitmap,
                    faceData,
                    imgWidth,
                    imgHeight,
                    parameters
                )
                if (bitmap != null && bitmap != workingBitmap) {
                    workingBitmap.recycle()
                    workingBitmap = bitmap
                }
            }
            // This is the last enabled stage's output, or the plain copy when no flag was set.
            workingBitmap
        } catch (e: OutOfMemoryError) {
            Log.e("BeautyProcessor", "❌ 内存不足: ${e.message}")
            workingBitmap?.recycle()
            inputBitmap
        } catch (e: Exception) {
            Log.e("BeautyProcessor", "❌ 处理失败: ${e.message}", e)
            workingBitmap?.recycle()
            inputBitmap
        }
    }
}
