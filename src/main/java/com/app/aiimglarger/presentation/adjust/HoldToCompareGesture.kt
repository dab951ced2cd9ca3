package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Each press calls toggleCompare exactly twice, so the compare state afterwards equals the state
 * before the press.
 */
internal class HoldToCompareGesture(
    private val viewModel: ImageAdjustViewModel
    ) {
    /**
     * tryAwaitRelease returns on both release and gesture cancel, so the second toggle always runs
     * and compare mode is undone.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        // Compare mode stays on only while the finger is held down
        scope.detectTapGestures(onPress = {
            viewModel.toggleCompare()
            tryAwaitRelease()
            viewModel.toggleCompare()
        })
    }
}
