/*
 * Builds the bitmap for export by applying the view model's current adjustment parameters and then
 * its selected LUT at the current intensity. When neither is set, it returns the base bitmap
 * object itself.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

/**
 * 导出图片流水线：调节 -> LUT
 */
internal class ExportImagePipeline(
    private val viewModel: ImageAdjustViewModel,
    private val exportBase: Bitmap
) : suspend (CoroutineScope) -> Bitmap {

    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        val hasAdjust = viewModel._parameters.value.hasAnyAdjustments()
        val lut = viewModel._selectedLUT.value

        if (!hasAdjust && lut == null) {
            return exportBase
        }

        var result = exportBase
        // Adjustments run before the LUT, so a LUT is applied to the adjusted result rather than
        // to the base.
        if (hasAdjust) {
            result = viewModel.adjustProcessor.applyAdjustments(exportBase, viewModel._parameters.value)
        }
        if (lut != null) {
            result = viewModel.lutManager.applyLUT(result, lut, viewModel._currentLUTIntensity.value)
        }
        return result
    }
}
