/*
 * Gates processing on viewModel.canProcess(): when it returns false, only the no-credits dialog is
 * shown; otherwise the model type is set to ONLINE before applyAdjustments runs.
 */
package com.app.aiimglarger.presentation.adjust

import com.app.aiimglarger.data.model.ModelType
import kotlinx.coroutines.CoroutineScope

internal class StartMagicSharpening(
    private val viewModel: ImageAdjustViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!viewModel.canProcess()) {
            viewModel.setShowNoCreditsDialog(true)
            return
        }

        // Set model type and apply adjustments
        viewModel.setModelType(ModelType.ONLINE)
        viewModel.applyAdjustments()
    }
}
