/*
 * Gives btn_stay_here text as a RowScope lambda for a button slot, sharing its colour literal with
 * DiscardCancelLabel and ResetCancelLabel.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object StayHereLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_stay_here),
            color = Color(0xFF0059FF)
        )
    }
}
