/*
 * Renders the localized stay-here text as a button label in the same blue as DiscardCancelLabel;
 * the RowScope parameter mirrors a button's content receiver.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object StayHereLabel {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(
            text = stringResource(R.string.btn_stay_here),
            color = Color(0xFF0059FF)
        )
    }
}
