/*
 * Renders the localized cancel text in fixed blue as a button label; the RowScope parameter
 * matches the receiver type of Material button content.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object DiscardCancelLabel {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // The colour is an ARGB literal whose leading FF byte makes it fully opaque.
        Text(
            text = stringResource(R.string.btn_cancel),
            color = Color(0xFF0059FF)
        )
    }
}
