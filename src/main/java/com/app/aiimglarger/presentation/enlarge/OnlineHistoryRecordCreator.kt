/*
 * Creates the history record for an online task and stores its id in currentHistoryId for later
 * status updates. It takes the task code from a Processing phase, and the type from the view
 * model's current AI type. The original bitmap serves as the thumbnail and gives the original
 * size.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.network.PhotoAIService
import kotlinx.coroutines.CoroutineScope

internal class OnlineHistoryRecordCreator(
    private val viewModel: EnlargeViewModel,
    private val image: Bitmap,
    private val phase: PhotoAIService.ProcessingPhase,
    private val scaleRadio: Int?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If the cast or createRecord throws, currentHistoryId keeps its previous value and
            // only a warning is logged.
            viewModel.currentHistoryId = viewModel.historyRepository.createRecord(
                thumbnail = image,
                code = (phase as PhotoAIService.ProcessingPhase.Processing).taskCode,
                type = viewModel._aiType.value,
                scaleRadio = scaleRadio,
                originalWidth = image.width,
                originalHeight = image.height
            )
        } catch (e: Exception) {
            Log.w("EnlargeViewModel", "写入历史记录失败: ${e.message}")
        }
    }
}
