/*
 * Shows the discard-changes dialog message as white text at 80 percent opacity, dimmer than
 * DiscardChangesTitle, which uses opaque white.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object DiscardChangesMessage {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(R.string.dialog_msg_discard_changes),
            color = Color.White.copy(alpha = 0.8f)
        )
    }
}
