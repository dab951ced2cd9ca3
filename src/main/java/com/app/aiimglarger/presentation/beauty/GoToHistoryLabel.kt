/*
 * Supplies red go-to-history text as a RowScope lambda, so it fits a button's content parameter;
 * the string is resolved from resources when composed.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object GoToHistoryLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_go_to_history),
            color = Color.Red
        )
    }
}
