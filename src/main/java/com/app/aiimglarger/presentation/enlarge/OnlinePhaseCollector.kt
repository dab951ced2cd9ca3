/*
 * Collects online processing phases and mirrors them into the view model's state flows: progress,
 * stage, result bitmap, real size, cached file Uri, mime type and UI state. Progress is split into
 * bands: upload fills 0 to 0.3, server processing jumps to 0.5, and download fills 0.7 to 1.0. The
 * Processing phase launches history-record creation, and Completed, Failed and Cancelled each join
 * that job before reading currentHistoryId and launching the matching history updater. If no
 * Processing phase arrived first, the job is null and no history update is launched.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.network.PhotoAIService.ProcessingPhase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * 在线处理流收集器
 * 处理进度 → StateFlow 更新
 */
internal class OnlinePhaseCollector(
    private val model: EnlargeViewModel,
    private val image: Bitmap,
    private val scaleRadio: Int?
) : FlowCollector<ProcessingPhase> {
    /** This run's history-record creation, launched at Processing; its id is read only after it. */
    private var historyRecordJob: Job? = null

    override suspend fun emit(value: ProcessingPhase) {
        when (value) {
            is ProcessingPhase.Uploading -> {
                Log.d("EnlargeViewModel", "📤 上传中: ${value.progress.toInt()}%")
                // Upload percent maps into 0 to 0.3; for example, 50% gives 50 / 100 × 0.3 = 0.15.
                model._processingProgress.value = value.progress / 100f * 0.3f
                model._processingStage.value = "uploading"
            }
            is ProcessingPhase.Processing -> {
                Log.i("EnlargeViewModel", "⏳ 服务器处理中: taskCode=${value.taskCode}")
                model._processingProgress.value = 0.5f
                model._processingStage.value = "processing"
                // Kept so the final phases can wait for the record. A second Processing phase
                // would replace this reference, and only the latest job would be joined.
                historyRecordJob = model.viewModelScope.launch(
                    block = OnlineHistoryRecordCreator(model, image, value, scaleRadio)
                )
            }
            is ProcessingPhase.Downloading -> {
                Log.d("EnlargeViewModel", "📥 下载中: ${value.progress.toInt()}%")
                // Download percent maps into 0.7 to 1.0; for example, 40% gives 0.7 + 0.4 × 0.3 =
                // 0.82.
                model._processingProgress.value = 0.7f + value.progress / 100f * 0.3f
                model._processingStage.value = "downloading"
            }
            is ProcessingPhase.Completed -> {
                Log.i("EnlargeViewModel", "✅ 在线处理完成")
                Log.i("EnlargeViewModel", "   实际尺寸: ${value.actualWidth}x${value.actualHeight}, 预览: ${value.bitmap.width}x${value.bitmap.height}")
                Log.i("EnlargeViewModel", "   下载URL: ${value.resultUrl}")
                model._processingProgress.value = 1f
                model._processingStage.value = ""
                model._processedBitmap.value = value.bitmap
                // Real size comes from the server-reported dimensions, not from the preview
                // bitmap, whose size can differ as the log above shows.
                model._processedRealSize.value = value.actualWidth to value.actualHeight
                // With empty imageData, no file is written and the processed Uri and mime type
                // keep whatever values they had before.
                if (value.imageData.isNotEmpty()) {
                    try {
                        // The file write runs on the IO dispatcher. Any exception clears the Uri
                        // so that no partial file is referenced, but the mime type is still set to
                        // JPEG.
                        val file = withContext(Dispatchers.IO) {
                            val tmpFile = File(model.context.cacheDir, "online_result_${System.currentTimeMillis()}.jpg")
                            tmpFile.writeBytes(value.imageData)
                            tmpFile
                        }
                        model._processedImageUri.value = Uri.fromFile(file)
                        model.processedResultMimeType = "image/jpeg"
                        Log.i("EnlargeViewModel", "✅ 在线结果已缓存: ${value.actualWidth}×${value.actualHeight}")
                    } catch (e: Exception) {
                        Log.w("EnlargeViewModel", "在线结果写入临时文件失败: ${e.message}")
                        model._processedImageUri.value = null
                        model.processedResultMimeType = "image/jpeg"
                    }
                }
                // Processing ends and Success is published whether or not caching succeeded;
                // processingTime is always reported as 0 here.
                model._isProcessing.value = false
                model._uiState.value = EnlargeUiState.Success(
                    originalSize = "${image.width}x${image.height}",
                    newSize = "${value.actualWidth}x${value.actualHeight}",
                    processingTime = 0L
                )
                // Joining first guarantees the record creator has finished before currentHistoryId
                // is read. A null job or a null id skips the update.
                val historyId = historyRecordJob?.let { it.join(); model.currentHistoryId }
                if (historyId != null) {
                    model.viewModelScope.launch(
                        block = HistorySuccessUpdater(model, historyId, value)
                    )
                }
            }
            is ProcessingPhase.Failed -> {
                Log.e("EnlargeViewModel", "❌ 在线处理失败: ${value.error}")
                model._isProcessing.value = false
                model._processingStage.value = ""
                model._uiState.value = EnlargeUiState.Error(value.error)
                // This uses the same join-then-read order as Completed, but the record is marked
                // failed.
                val historyId = historyRecordJob?.let { it.join(); model.currentHistoryId }
                if (historyId != null) {
                    model.viewModelScope.launch(
                        block = HistoryFailedUpdater(model, historyId)
                    )
                }
            }
            is ProcessingPhase.Cancelled -> {
                Log.i("EnlargeViewModel", "🛑 在线处理已取消")
                model._isProcessing.value = false
                model._processingStage.value = ""
                // Cancellation returns the UI to Idle rather than Error, then updates the history
                // record in the same join-then-read way.
                model._uiState.value = EnlargeUiState.Idle
                val historyId = historyRecordJob?.let { it.join(); model.currentHistoryId }
                if (historyId != null) {
                    model.viewModelScope.launch(
                        block = HistoryCancelledUpdater(model, historyId)
                    )
                }
            }
        }
    }
}
