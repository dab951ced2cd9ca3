/*
 * Draws a custom slider thumb as a plain white circle with a light shadow, exposed as a lambda
 * that matches the thumb slot's SliderState parameter.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object BeautySliderThumb {
    // Slider thumb
    @OptIn(ExperimentalMaterial3Api::class)
    val content: @Composable (SliderState) -> Unit = {
        Box(
            modifier = Modifier.size(18.dp).shadow(elevation = 2.dp, shape = CircleShape).background(color = Color.White, shape = CircleShape)
        )
    }
}
