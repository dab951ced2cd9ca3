/*
 * Draws the white crop icon as an object usable wherever a `@Composable () -> Unit` slot is
 * expected, dimming it to 40% opacity while processing runs.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal class CropIconContent(
    val isProcessing: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

        // The content description comes from a string resource, so it follows the device locale.
        Icon(
            imageVector = Icons.Default.Crop,
            contentDescription = stringResource(R.string.cd_crop),
            tint = if (isProcessing) Color.White.copy(alpha = 0.4f) else Color.White
        )
    }
}
