/*
 * Draws a white left-pointing chevron, 28 dp square, whose accessibility description comes from
 * the back-button string resource, so screen readers announce it as a back action.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R

internal object BackChevronIcon {
    @Composable
    operator fun invoke() {
        // The size is fixed here because invoke takes no modifier from the caller.
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = stringResource(R.string.btn_back),
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
}
