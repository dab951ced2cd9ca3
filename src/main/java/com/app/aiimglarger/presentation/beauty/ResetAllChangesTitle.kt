/*
 * Wraps the reset-all-changes dialog title string in white Text, held in an object so every caller
 * reuses one lambda.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object ResetAllChangesTitle {
    val content: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_title_reset_all_changes),
            color = Color.White
        )
    }
}
