/*
 * Produces the export bitmap for the current edits as a coroutine block. It applies the adjustment
 * parameters to the export base when any are reported, then the optional LUT at the given
 * intensity, and publishes the result as the view model's export image. Any exception instead
 * publishes the already built preview.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.LUTItem
import kotlinx.coroutines.CoroutineScope

/**
 * 将当前调整参数与 LUT 应用到导出基底图，处理失败时降级使用预览图。
 */
internal class ApplyToExportImage(
    private val params: ImageAdjustParameters,
    private val viewModel: ImageAdjustViewModel,
    private val exportOriginal: Bitmap,
    private val lut: LUTItem?,
    private val lutIntensity: Float,
    private val previewResult: Bitmap
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val adjusted = if (params.hasAnyAdjustments()) {
                viewModel.adjustProcessor.applyAdjustments(exportOriginal, params)
            } else {
                exportOriginal
            }
            val exported = if (lut != null) viewModel.lutManager.applyLUT(adjusted, lut, lutIntensity) else adjusted
            viewModel._exportImage.value = exported
        } catch (e: Exception) {
            Log.e("ImageAdjustViewModel", "\u5bfc\u51fa\u56fe\u5904\u7406\u5931\u8d25\uff0c\u964d\u7ea7\u4e3a\u9884\u89c8\u56fe: ${e.message}")
            // The fallback leaves an exportable image in place after a failure, though only at the
            // preview's size.
            viewModel._exportImage.value = previewResult
        }
    }
}
