/*
 * Draws the white reset icon as a composable lambda. It has full opacity only when a processed
 * image exists and no processing is running, and is dimmed to 40% otherwise.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal class ResetIconContent(
    val hasProcessedImage: Boolean,
    val isProcessing: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

        // For example, hasProcessedImage true with isProcessing true gives the dimmed tint, as
        // does hasProcessedImage false with any isProcessing value.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.btn_reset),
            tint = if (hasProcessedImage && !isProcessing) Color.White else Color.White.copy(alpha = 0.4f)
        )
    }
}
