/*
 * Draws a custom slider thumb: an 18 dp white circle with a 3 dp shadow, one dp more elevation
 * than ParameterSliderThumb, which is otherwise identical.
 */
package com.app.aiimglarger.presentation.adjust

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

internal object IntensitySliderThumb {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        sliderState: SliderState
    ) {
        // Modifier order matters: size fixes the bounds first, shadow is drawn next, and
        // background then paints the circle over it. Both use CircleShape, so the shadow follows
        // the round outline instead of a square box.
        Box(
            modifier = Modifier
                .size(18.dp)
                .shadow(
                    elevation = 3.dp,
                    shape = CircleShape
                )
                .background(
                    color = Color.White,
                    shape = CircleShape
                )
        )
    }
}
