package com.app.aiimglarger.presentation.enlarge

import kotlinx.coroutines.CoroutineScope

/** Saves the image if credits are available, otherwise shows the no-credits dialog. */
internal class EnlargeScreenEnlargeScreenClosure10x1x1x5x1(
    val viewModel: EnlargeViewModel
) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { if (viewModel.canProcess()) viewModel.saveImage() else viewModel.setShowNoCreditsDialog(true) } }
