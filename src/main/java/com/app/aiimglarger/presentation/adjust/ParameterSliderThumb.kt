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

/**
 * Circular white thumb, 18 dp across, with a light 2 dp shadow. It has the same shape as the thumb
 * of the intensity slider, which differs only in elevation.
 */
internal object ParameterSliderThumb {
    /**
     * sliderState is not read, so the thumb looks the same at every value and while dragged. The
     * opt-in is needed because SliderState is experimental in Material3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        sliderState: SliderState
    ) {
        // The shadow comes before the background so both use the same CircleShape bounds and the
        // shadow follows the round edge instead of a square.
        Box(
            modifier = Modifier
                .size(18.dp)
                .shadow(
                    elevation = 2.dp,
                    shape = CircleShape
                )
                .background(
                    color = Color.White,
                    shape = CircleShape
                )
        )
    }
}
