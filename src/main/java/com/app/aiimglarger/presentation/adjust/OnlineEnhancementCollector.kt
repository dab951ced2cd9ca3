/*
 * Drives the view model through an online enhancement by collecting processing phases from the
 * photo service. Each phase sets a stage label, progress and state. Upload and download progress
 * share one 0–1 bar. The server phase opens a history record that later phases update. On
 * completion the result becomes the new base image at two sizes and all edit state is reset.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor
import kotlinx.coroutines.flow.FlowCollector

/**
 * 在线处理阶段收集器。
 */
internal class OnlineEnhancementCollector(
    private val viewModel: ImageAdjustViewModel,
    private val original: Bitmap
) : FlowCollector<PhotoAIService.ProcessingPhase> {
    override suspend fun emit(phase: PhotoAIService.ProcessingPhase) {
        when (phase) {
            is PhotoAIService.ProcessingPhase.Uploading -> {
                Log.d("ImageAdjustViewModel", "📤 上传中: ${phase.progress.toInt()}%")
                // Upload fills 0–0.3 of the bar: 50% uploaded gives 0.5 * 0.3 = 0.15.
                viewModel._processingProgress.value = phase.progress / 100f * 0.3f
                viewModel._processingStage.value = "uploading"
                viewModel._state.value = ImageAdjustState.Processing
            }
            is PhotoAIService.ProcessingPhase.Processing -> {
                Log.i("ImageAdjustViewModel", "⏳ 服务器处理中: taskCode=${phase.taskCode}")
                // The bar is held at a fixed 0.5, between the end of upload (0.3) and the start of
                // download (0.7).
                viewModel._processingProgress.value = 0.5f
                viewModel._processingStage.value = "processing"
                viewModel._state.value = ImageAdjustState.Processing

                // Uses the current original from view model state, or the bitmap given to this
                // collector when that is null.
                val bitmap = viewModel._originalImage.value ?: original
                try {
                    // The id is kept on the view model so Completed and Failed update the same
                    // record; if creation throws, the previous id stays and only a warning is
                    // logged.
                    viewModel.currentHistoryId = viewModel.historyRepository.createRecord(
                        bitmap,
                        phase.taskCode,
                        PhotoAIType.ENHANCE,
                        null,
                        bitmap.width,
                        bitmap.height
                    )
                } catch (e: Exception) {
                    Log.w("ImageAdjustViewModel", "写入历史失败: ${e.message}")
                }
            }
            is PhotoAIService.ProcessingPhase.Downloading -> {
                Log.d("ImageAdjustViewModel", "📥 下载中: ${phase.progress.toInt()}%")
                // Download fills 0.7–1.0: 40% downloaded gives 0.7 + 0.4 * 0.3 = 0.82.
                viewModel._processingProgress.value = 0.7f + phase.progress / 100f * 0.3f
                viewModel._processingStage.value = "downloading"
                viewModel._state.value = ImageAdjustState.Processing
            }
            is PhotoAIService.ProcessingPhase.Completed -> {
                Log.i("ImageAdjustViewModel", "✅ 在线处理完成")
                Log.i("ImageAdjustViewModel", "   结果尺寸: ${phase.bitmap.width}x${phase.bitmap.height}")
                viewModel._processingProgress.value = 1.0f
                viewModel._processingStage.value = ""

                val result = phase.bitmap
                // The preview copy is capped at 1024 on its longer side with aspect ratio kept: a
                // 4000x3000 result scales by 0.256 to 1024x768.
                val previewBitmap = if (result.width > 1024 || result.height > 1024) {
                    val scale = 1024f / maxOf(result.width, result.height)
                    Bitmap.createScaledBitmap(result, (result.width * scale).toInt(), (result.height * scale).toInt(), true)
                } else {
                    result
                }
                // The export copy is capped the same way by PREVIEW_SIZE; a result within both
                // limits is used as is, so all three references may be the same bitmap.
                val exportBitmap = if (result.width > ImageAdjustProcessor.PREVIEW_SIZE || result.height > ImageAdjustProcessor.PREVIEW_SIZE) {
                    val scale = ImageAdjustProcessor.PREVIEW_SIZE.toFloat() / maxOf(result.width, result.height)
                    Bitmap.createScaledBitmap(result, (result.width * scale).toInt(), (result.height * scale).toInt(), true)
                } else {
                    result
                }

                viewModel._originalImage.value = previewBitmap
                viewModel._previewImage.value = previewBitmap
                viewModel._exportImage.value = exportBitmap
                // The export copy also becomes the export base, so later adjustment passes start
                // from the enhanced image.
                viewModel.exportOriginalImage = exportBitmap

                // Parameters, LUT, preset and their intensity panels are reset so earlier edits,
                // now baked into the result, are not applied a second time.
                viewModel._parameters.value = ImageAdjustParameters()
                viewModel._selectedLUT.value = null
                viewModel._showLUTIntensity.value = false
                viewModel._selectedPreset.value = null
                viewModel._showPresetIntensity.value = false
                viewModel._modelType.value = ModelType.OFFLINE

                Log.i("ImageAdjustViewModel", "🔄 Magic完成，旧调整已烘焙，新基底: Preview=${previewBitmap.width}x${previewBitmap.height} Export=${exportBitmap.width}x${exportBitmap.height}")

                // Success is published after the new base images and the reset state are in place,
                // so observers read consistent values.
                viewModel._state.value = ImageAdjustState.Success(previewBitmap)

                // History is updated only if the Processing phase created a record; errors here
                // are logged and leave the success state as it is.
                viewModel.currentHistoryId?.let { id ->
                    try {
                        viewModel.historyRepository.updateStatus(id, ProcessingStatus.SUCCESS, phase.resultUrl)
                        viewModel.historyRepository.cacheResultIfNeeded(id, phase.resultUrl, phase.imageData)
                    } catch (e: Exception) {
                        Log.w("ImageAdjustViewModel", "更新历史失败: ${e.message}")
                    }
                }
            }
            is PhotoAIService.ProcessingPhase.Failed -> {
                Log.e("ImageAdjustViewModel", "❌ 在线处理失败: ${phase.error}")
                viewModel._processingStage.value = ""
                viewModel._state.value = ImageAdjustState.Error(phase.error)
                viewModel.currentHistoryId?.let { id ->
                    try {
                        viewModel.historyRepository.updateStatus(id, ProcessingStatus.FAILED)
                    } catch (e: Exception) {
                        Log.w("ImageAdjustViewModel", "更新历史失败: ${e.message}")
                    }
                }
            }
            is PhotoAIService.ProcessingPhase.Cancelled -> {
                Log.i("ImageAdjustViewModel", "🛑 在线处理已取消")
                viewModel._processingStage.value = ""
                // Cancellation clears the stage and returns to Idle without touching the history
                // record.
                viewModel._state.value = ImageAdjustState.Idle
            }
        }
    }
}
