/*
 * Renders the localized save text at 17 sp in medium weight. Unlike the other labels here it sets
 * no colour, so it takes the content colour provided by its surrounding component.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R

internal object SaveButtonLabel {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(
            text = stringResource(R.string.btn_save),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
