/*
 * Provides a white compare-arrows icon as a shared composable lambda. With no modifier given, Icon
 * applies its default size, and the content description comes from string resources.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object CompareBadgeIcon {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CompareArrows,
            contentDescription = stringResource(R.string.cd_compare),
            tint = Color.White
        )
    }
}
