package com.app.aiimglarger.presentation.theme

import androidx.compose.ui.graphics.Color

// ============================================
// Primary Brand Color
// ============================================
val PrimaryColor = Color(0xFF0059FF)
val PrimaryBlue = Color(0xFF0059FF)
val PrimaryBlueLight = Color(0xFF1768FF)
val MainColorGreen = Color(0xFF34C759)                 // Green accent

// ============================================
// Background Colors - Standard Colors
// ============================================
// Dark Mode
val BackgroundDark = Color(0xFF121212)
val SurfaceDark = Color(0xFF1E1E1E)

// Light Mode
val BackgroundLight = Color(0xFFFFFFFF)
val SurfaceLight = Color(0xFFF2F2F7)

// ============================================
// System Gray Scale - Standard Colors
// ============================================
// Dark Mode
val SystemGray1Dark = Color(0xFF8E8E93)
/**
 * From gray 2 on, dark grays darken as the number rises while light grays brighten; gray 1 is
 * shared by both modes.
 */
val SystemGray2Dark = Color(0xFF636366)
val SystemGray3Dark = Color(0xFF48484A)
val SystemGray4Dark = Color(0xFF3A3A3C)
val SystemGray5Dark = Color(0xFF2C2C2E)
val SystemGray6Dark = Color(0xFF1C1C1E)

// Light Mode
val SystemGray1 = Color(0xFF8E8E93)
val SystemGray2 = Color(0xFFAEAEB2)
val SystemGray3 = Color(0xFFC7C7CC)
val SystemGray4 = Color(0xFFD1D1D6)
val SystemGray5 = Color(0xFFE5E5EA)
val SystemGray6 = Color(0xFFF2F2F7)

// ============================================
// Label Colors - Text and Icons
// ============================================

// Dark Mode Labels
val LabelPrimaryDark = Color(0xFFFFFFFF)
/**
 * The alpha byte sets label emphasis: 0x99 is about 60%, 0x4D about 30%, 0x26 about 15% of the
 * white label.
 */
val LabelSecondaryDark = Color(0x99FFFFFF)
val LabelTertiaryDark = Color(0x4DFFFFFF)
val LabelQuaternaryDark = Color(0x26FFFFFF)

// Light Mode Labels
val LabelPrimary = Color(0xFF000000)
/**
 * The light labels reuse the dark alpha steps on black, so both modes fade by the same amount.
 */
val LabelSecondary = Color(0x99000000)
val LabelTertiary = Color(0x4D000000)
val LabelQuaternary = Color(0x26000000)

// ============================================
// Separator Colors - Dividers and Borders
// ============================================
val SeparatorDark = Color(0x26FFFFFF)
/**
 * The separator alpha equals the quaternary label alpha, so dividers match the faintest text.
 */
val Separator = Color(0x26000000)

// ============================================
// Semantic Colors - System Feedback
// ============================================
val ErrorRed = Color(0xFFFF3B30)
/**
 * This matches MainColorGreen, so changing one leaves the other as it was.
 */
val SuccessGreen = Color(0xFF34C759)                    // Green accent
val WarningOrange = Color(0xFFFF9500)
val InfoBlue = Color(0xFF007AFF)
