/*
 * Suspend function object that, when run in a coroutine scope, only calls consumeCredit on the
 * view model.
 */
package com.app.aiimglarger.presentation.enlarge

import kotlinx.coroutines.CoroutineScope

internal class EnlargeViewModelSaveImageClosure1x1x1(
    private val model: EnlargeViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.consumeCredit()
    }
}
