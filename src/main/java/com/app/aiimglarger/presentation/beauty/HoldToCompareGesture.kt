package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Press handler that toggles compare twice, so any press, completed or cancelled, leaves the
 * compare state as it was before the press.
 */
internal class HoldToCompareGesture(
    private val viewModel: BeautyViewModel,
) : suspend (PointerInputScope) -> Unit {
    /**
     * tryAwaitRelease returns false on cancellation instead of throwing, so the second toggle also
     * runs when the press is cancelled.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        // Shows the comparison while the finger is down and restores it on release.
        scope.detectTapGestures(
            onPress = {
                viewModel.toggleCompare()
                tryAwaitRelease()
                viewModel.toggleCompare()
            },
        )
    }
}
