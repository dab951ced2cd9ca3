package com.app.aiimglarger.presentation.adjust

import androidx.compose.ui.input.pointer.PointerInputScope

// Empty pointer handler
internal class ImageAdjustScreenImageAdjustScreenClosure6x1x3x5 {
    /**
     * Returns at once, so this pointer input detects and consumes nothing.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
    }
}
