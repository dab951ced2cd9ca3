/*
 * Draws the compare-arrows icon in white, with its accessibility description taken from the
 * compare string resource.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object CompareIcon {
    @Composable
    operator fun invoke() {
        // No size modifier is passed, so the Icon keeps Material's default icon size.
        Icon(
            imageVector = Icons.Default.CompareArrows,
            contentDescription = stringResource(R.string.cd_compare),
            tint = Color.White
        )
    }
}
