/*
 * Gives btn_cancel text as a RowScope lambda that can go straight into a button's content slot,
 * using the same colour literal as ResetCancelLabel and StayHereLabel.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object DiscardCancelLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_cancel),
            color = Color(0xFF0059FF)
        )
    }
}
