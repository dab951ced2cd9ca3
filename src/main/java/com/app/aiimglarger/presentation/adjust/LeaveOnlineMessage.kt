/*
 * Shows the short leave-online dialog message as white text at 80 percent opacity, styled the same
 * as DiscardChangesMessage.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object LeaveOnlineMessage {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(R.string.dialog_msg_leave_online_short),
            color = Color.White.copy(alpha = 0.8f)
        )
    }
}
