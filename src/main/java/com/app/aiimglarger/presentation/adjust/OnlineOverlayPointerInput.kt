/*
 * Returns at once without awaiting pointer events or starting any gesture detection.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.ui.input.pointer.PointerInputScope

// Empty pointer handler
internal class OnlineOverlayPointerInput {
    suspend operator fun invoke(scope: PointerInputScope) {
    }
}
