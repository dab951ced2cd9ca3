/*
 * Gives red btn_reset text as a RowScope lambda for a button content slot, with the same red as
 * DiscardLabel and GoToHistoryLabel.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object ResetConfirmLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_reset),
            color = Color.Red
        )
    }
}
