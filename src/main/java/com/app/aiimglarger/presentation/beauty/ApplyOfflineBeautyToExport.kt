/*
 * Runs local beauty effects on the export source with the view model's current parameters and
 * writes the output into its export image state. On a failure other than cancellation, the export
 * image is set to the given result bitmap instead, so callers read the outcome from that state and
 * not from the returned value.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import android.util.Log

import com.app.aiimglarger.data.model.FaceData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** 对导出原图应用本地美颜参数，失败时导出图回退为 [result] */
internal class ApplyOfflineBeautyToExport(
    private val viewModel: BeautyViewModel,
    private val exportSrc: Bitmap,
    private val faceData: FaceData?,
    private val result: Bitmap,
) : suspend (CoroutineScope) -> Any {

    override suspend fun invoke(scope: CoroutineScope): Any {
        return try {
            // Parameters are read when this runs, so a change made after construction is still
            // applied.
            val beautified = viewModel.beautyProcessor.applyBeautyEffects(
                inputBitmap = exportSrc,
                parameters = viewModel._parameters.value,
                faceData = faceData,
            )
            viewModel._exportImage.value = beautified
            Log.d("BeautyViewModel", "💾 导出图处理完成: ${beautified.width}x${beautified.height}")
        } catch (e: Exception) {
            // A cancelled run (a newer change, a reset or leaving) writes nothing.
            if (e is CancellationException) throw e
            Log.e("BeautyViewModel", "导出图美颜失败: ${e.message}")
            // The fallback keeps the export image set even when the effects fail.
            viewModel._exportImage.value = result
            Unit
        }
    }
}
