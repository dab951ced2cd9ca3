package com.app.aiimglarger.presentation.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ============================================
// Gradient Definitions
// ============================================

object Gradients {
    /**
     * Linear gradient from blue to light blue
     */
    val PrimaryBlueGradient: Brush = Brush.linearGradient(
        colors = listOf(PrimaryBlue, PrimaryBlueLight)
    )
    
    /**
     * Pink gradient
     */
    val PinkGradient: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFFFF006B), Color(0xFFFF4D8D))
    )
    
    /**
     * Orange gradient
     */
    val OrangeGradient: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFFFF9500), Color(0xFFFFB340))
    )
    
    /**
     * Green gradient
     */
    val GreenGradient: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFF30D158), Color(0xFF5DE37D))
    )
    
    /**
     * Purple gradient
     */
    val PurpleGradient: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFFBF5AF2), Color(0xFFDA8FFF))
    )
    
    /**
     * Gray gradient
     */
    val GrayGradient: Brush = Brush.linearGradient(
        colors = listOf(SystemGray4Dark, SystemGray5Dark)
    )
}
