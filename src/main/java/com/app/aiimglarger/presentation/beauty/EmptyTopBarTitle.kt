package com.app.aiimglarger.presentation.beauty

import androidx.compose.runtime.Composable

/**
 * Holds one shared lambda that draws nothing, so callers needing empty content reuse this
 * instance.
 */
internal object EmptyTopBarTitle {
    // Placeholder content that renders nothing
    val content: @Composable () -> Unit = {
    }
}
