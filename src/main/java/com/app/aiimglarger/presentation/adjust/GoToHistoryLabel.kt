/*
 * Renders the localized go-to-history text in red as a button label and takes a RowScope, like the
 * other label objects in this package.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object GoToHistoryLabel {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(
            text = stringResource(R.string.btn_go_to_history),
            color = Color.Red
        )
    }
}
