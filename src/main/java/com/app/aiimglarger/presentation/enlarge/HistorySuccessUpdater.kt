/*
 * Records a successful run for one history entry: first sets SUCCESS with the result URL, then
 * asks the repository to cache the result image. Both calls share one try, so a failure in either
 * is only logged.
 */
package com.app.aiimglarger.presentation.enlarge

import android.util.Log
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService
import kotlinx.coroutines.CoroutineScope

internal class HistorySuccessUpdater(
    private val viewModel: EnlargeViewModel,
    private val id: String,
    private val phase: PhotoAIService.ProcessingPhase
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If phase is not Completed, the cast throws ClassCastException, which the catch below
            // logs, and nothing is written.
            viewModel.historyRepository.updateStatus(
                id = id,
                status = ProcessingStatus.SUCCESS,
                resultUrl = (phase as PhotoAIService.ProcessingPhase.Completed).resultUrl
            )
            // After the cast above succeeds, phase is smart-cast to Completed, so its resultUrl
            // and imageData can be read directly.
            viewModel.historyRepository.cacheResultIfNeeded(
                id,
                phase.resultUrl,
                phase.imageData
            )
        } catch (e: Exception) {
            Log.w("EnlargeViewModel", "更新历史状态失败: ${e.message}")
        }
    }
}
