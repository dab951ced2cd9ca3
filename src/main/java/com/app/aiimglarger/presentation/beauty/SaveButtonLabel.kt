/*
 * Renders btn_save text at 17 sp medium weight as a RowScope lambda. No colour is set, so Text
 * takes the current content colour, which lets the enclosing button decide it.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R

internal object SaveButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_save),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
