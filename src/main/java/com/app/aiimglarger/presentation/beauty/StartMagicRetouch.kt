/*
 * Starts an online retouch: when canProcess fails it shows the no-credits dialog and returns,
 * otherwise it selects the online model type and applies beauty effects.
 */
package com.app.aiimglarger.presentation.beauty

import com.app.aiimglarger.data.model.ModelType
import kotlinx.coroutines.CoroutineScope

internal class StartMagicRetouch(
    private val viewModel: BeautyViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!viewModel.canProcess()) {
            viewModel.setShowNoCreditsDialog(true)
            return
        }
        viewModel.setModelType(ModelType.ONLINE)
        viewModel.applyBeautyEffects()
    }
}
