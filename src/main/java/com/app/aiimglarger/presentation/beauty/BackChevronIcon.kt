/*
 * Supplies the back-navigation chevron as a composable lambda held in an object, so every caller
 * reuses one lambda instance.
 */
package com.app.aiimglarger.presentation.beauty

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
    /**
     * Size and tint are fixed at 28 dp and white, and the accessibility label is resolved from
     * string resources at composition time.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = stringResource(R.string.btn_back),
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
}
