/*
 * Renders a back-arrow icon button that calls the supplied handler on tap; because the class
 * implements the composable function type, an instance can fill any @Composable () -> Unit slot
 * directly.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.app.aiimglarger.presentation.theme.LabelPrimaryDark

internal class ImageAdjustBackButton(
    private val handleBackPressed: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = { handleBackPressed() }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = LabelPrimaryDark
            )
        }
    }
}
