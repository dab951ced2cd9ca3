/*
 * Supplies the delete button's content as one stored composable value, reused by any button that
 * shows it.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

/**
 * The colour is a packed ARGB Long that differs from the cancel and OK labels' colour.
 */
internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.btn_delete),
        color = Color(4294919482L)
    )
}
