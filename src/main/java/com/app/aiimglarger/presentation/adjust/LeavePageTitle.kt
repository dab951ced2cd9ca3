/*
 * Shows the leave-page dialog title in opaque white, styled the same as DiscardChangesTitle.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object LeavePageTitle {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(R.string.dialog_title_leave_page),
            color = Color.White
        )
    }
}
