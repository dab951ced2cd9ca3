/*
 * Supplies a title slot that composes nothing, which leaves the top bar title blank.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.runtime.Composable

internal object EmptyTopBarTitle {
    // Empty composable content
    @Composable
    operator fun invoke() {
    }
}
