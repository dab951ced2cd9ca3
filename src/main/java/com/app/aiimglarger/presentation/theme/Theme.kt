package com.app.aiimglarger.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built on darkColorScheme, so every colour role not set here keeps the Material dark default.
 */
private val AppColorScheme = darkColorScheme(
    primary = PrimaryColor,
    onPrimary = LabelPrimaryDark,
    secondary = MainColorGreen,
    background = BackgroundDark,
    surface = SurfaceDark,
    surfaceVariant = SystemGray5Dark,
    onSurfaceVariant = LabelSecondaryDark,
    error = ErrorRed
)

/**
 * The app's one theme: dark surfaces with the brand blue, as the screens' white texts expect.
 */
@Composable
fun AiEnlargerTheme(content: @Composable () -> Unit) {
    // Every composable inside content reads these colours through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
