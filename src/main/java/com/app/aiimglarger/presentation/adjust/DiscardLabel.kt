/*
 * Renders the localized discard text in red as a button label; the RowScope parameter matches the
 * receiver type of Material button content.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object DiscardLabel {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // This is the same red as GoToHistoryLabel and ResetLabel, while the cancel and stay-here
        // labels use blue.
        Text(
            text = stringResource(R.string.btn_discard),
            color = Color.Red
        )
    }
}
