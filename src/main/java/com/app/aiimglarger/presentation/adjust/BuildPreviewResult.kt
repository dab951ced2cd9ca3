/*
 * Builds the preview bitmap as a coroutine block that returns its result instead of writing view
 * model state. Adjustments are applied to the original only when the parameters report any, then
 * the LUT if one is given.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.LUTItem
import kotlinx.coroutines.CoroutineScope

/**
 * 根据参数与 LUT 从原图生成预览结果（不改变 ViewModel 状态）。
 */
internal class BuildPreviewResult(
    private val params: ImageAdjustParameters,
    private val viewModel: ImageAdjustViewModel,
    private val original: Bitmap,
    private val lut: LUTItem?,
    private val lutIntensity: Float
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        val adjusted = if (params.hasAnyAdjustments()) {
            viewModel.adjustProcessor.applyAdjustments(original, params)
        } else {
            original
        }
        // The LUT runs after the adjustments, the same order the export path uses, so the preview
        // matches the export.
        return if (lut != null) viewModel.lutManager.applyLUT(adjusted, lut, lutIntensity) else adjusted
    }
}
