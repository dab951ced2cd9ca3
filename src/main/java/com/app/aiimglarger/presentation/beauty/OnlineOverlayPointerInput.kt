/*
 * Supplies a pointer-input block for the online overlay whose invoke returns at once without
 * reading any events.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.ui.input.pointer.PointerInputScope

internal class OnlineOverlayPointerInput : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Intentionally handles no pointer input.
    }
}
