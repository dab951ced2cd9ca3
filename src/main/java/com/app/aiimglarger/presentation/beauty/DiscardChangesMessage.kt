/*
 * Keeps the discard-changes dialog's message as a ready composable lambda, with the text written
 * inline instead of coming from a string resource.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object DiscardChangesMessage {
    val content: @Composable () -> Unit = {
        Text(
            text = "You have unsaved changes. Are you sure you want to discard all changes and leave?",
            color = Color.White.copy(alpha = 0.8f)
        )
    }
}
