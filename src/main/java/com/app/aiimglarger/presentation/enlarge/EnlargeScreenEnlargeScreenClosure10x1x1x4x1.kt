/*
 * When launched in a coroutine, decides whether to begin enlargement or to show the no-credits
 * dialog, based on the selected model type and the view model's credit check.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.runtime.State
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ModelType
import kotlinx.coroutines.CoroutineScope

/** Starts processing; online models first need available credits. */
internal class EnlargeScreenEnlargeScreenClosure10x1x1x4x1(
    val viewModel: EnlargeViewModel,
    val options: State<EnlargerOptions>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any model type other than ONLINE starts immediately and never consults canProcess.
        if (options.value.modelType != ModelType.ONLINE) { viewModel.startProcessing(); return }
        if (viewModel.canProcess()) viewModel.startProcessing()
        else viewModel.setShowNoCreditsDialog(true)
    }
}
