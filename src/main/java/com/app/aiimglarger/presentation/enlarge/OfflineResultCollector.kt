/*
 * Collects offline processing results and turns them into view-model state. Progress updates are
 * throttled to 25% steps. On success it decodes a preview off the main thread, publishes the
 * bitmap, URI, MIME type and timing, then frees any resized input. On error it shows an
 * offline-failure message, switches to online mode and frees the resized input. It relies on
 * processedImage holding the bitmap that was actually processed.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ProcessingResult
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineResultCollector(
    private val viewModel: EnlargeViewModel,
    private val startTime: Long,
    private val processedImage: AtomicReference<Bitmap?>,
    private val image: Bitmap
) : FlowCollector<ProcessingResult> {
    override suspend fun emit(result: ProcessingResult) {
        when (result) {
            is ProcessingResult.Progress -> {
                val percentNow = (result.progress * 100).toInt()
                // The comparison uses the last published progress, because the view-model value
                // only changes when an update passes the check below.
                val percentLast = (viewModel._processingProgress.value * 100).toInt()
                // Only publish when a new 25% step is reached or processing is nearly done
                if (percentNow / 25 > percentLast / 25 || percentNow >= 99) {
                    Log.d("EnlargeViewModel", "进度: ${percentNow}% - ${result.currentStep}")
                    viewModel._processingProgress.value = result.progress
                }
            }

            is ProcessingResult.Success -> {
                Log.d("EnlargeViewModel", "=== 处理成功 ===")
                Log.d(
                    "EnlargeViewModel",
                    "输出图片: ${result.outputSize.width}x${result.outputSize.height}"
                )

                // OfflinePreviewDecoder runs on the IO dispatcher, and its bitmap is published
                // before the state flips to Success.
                val previewBitmap = withContext(
                    Dispatchers.IO,
                    OfflinePreviewDecoder(viewModel, result)
                )
                viewModel._processedBitmap.value = previewBitmap
                viewModel._processedImageUri.value = result.outputUri
                viewModel.processedResultMimeType = result.outputMimeType
                viewModel._isProcessing.value = false

                val elapsedTime = System.currentTimeMillis() - startTime
                // originalSize comes from processedImage, not image. A null reference there throws
                // through the !! calls.
                viewModel._uiState.value = EnlargeUiState.Success(
                    originalSize = "${processedImage.get()!!.width}x${processedImage.get()!!.height}",
                    newSize = "${result.outputSize.width}x${result.outputSize.height}",
                    processingTime = elapsedTime
                )

                // A different bitmap in processedImage means the input was replaced before
                // processing, so the log shows both sizes.
                if (processedImage.get() != image) {
                    Log.i(
                        "EnlargeViewModel",
                        "ℹ️ 图片已自动调整: ${image.width}x${image.height} → ${processedImage.get()!!.width}x${processedImage.get()!!.height}"
                    )
                }

                if (processedImage.get() != image) {
                    // The substitute input is released only after the Success state has been
                    // published with its size.
                    withContext(Dispatchers.IO, ResizedInputRecyclerOnSuccess(processedImage))
                }
            }

            is ProcessingResult.Error -> {
                Log.e("EnlargeViewModel", "处理失败: ${result.message}")
                viewModel._isProcessing.value = false
                viewModel._uiState.value =
                    EnlargeUiState.Error(viewModel.context.getString(R.string.error_offline_failed_try_online))
                // After the error state is set, switchToOnlineForStability is called so the next
                // attempt uses the online path.
                viewModel.switchToOnlineForStability()

                if (processedImage.get() != image) {
                    withContext(Dispatchers.IO, ResizedInputRecyclerOnError(processedImage))
                }
            }
        }
    }
}
