/*
 * Explains that processing continues on the server and the result can be checked in History, drawn
 * white at 80% opacity, dimmer than the titles.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object LeavePageMessage {
    val content: @Composable () -> Unit = {
        Text(
            text = "Your image is being processed on the server. You can leave and check the result in History later.",
            color = Color.White.copy(alpha = 0.8f)
        )
    }
}
