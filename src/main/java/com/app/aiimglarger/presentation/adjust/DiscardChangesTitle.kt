/*
 * Shows the discard-changes dialog title in opaque white, while DiscardChangesMessage shows its
 * text at 80 percent alpha.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object DiscardChangesTitle {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(R.string.dialog_title_discard_changes),
            color = Color.White
        )
    }
}
