/*
 * Marks one history record as cancelled through the view model's history repository; a failed
 * update is only logged as a warning, so callers never see the exception.
 */
package com.app.aiimglarger.presentation.enlarge

import android.util.Log
import com.app.aiimglarger.data.model.ProcessingStatus
import kotlinx.coroutines.CoroutineScope

internal class HistoryCancelledUpdater(
    private val viewModel: EnlargeViewModel,
    private val id: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope argument is unused; only the stored id selects the record.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            viewModel.historyRepository.updateStatus(
                id = id,
                status = ProcessingStatus.CANCELLED
            )
        } catch (e: Exception) {
            Log.w("EnlargeViewModel", "更新历史状态失败: ${e.message}")
        }
    }
}
