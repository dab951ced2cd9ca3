/*
 * Supplies the cancel button's content as one stored composable value, built once and reused by
 * any button that shows it.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

/**
 * The RowScope receiver matches a Material3 button content slot; the Long is a packed ARGB colour
 * for the label text.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.btn_cancel),
        color = Color(4281628918L)
    )
}
