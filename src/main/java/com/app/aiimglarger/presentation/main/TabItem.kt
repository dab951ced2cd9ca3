/*
 * Bottom tab descriptors, each pairing a title string resource with a Material icon. The entries
 * have the same names and the same order as MainTab.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.app.aiimglarger.R

/**
 * titleRes holds a string resource id that must be resolved to text when the tab is drawn.
 */
enum class TabItem(
    val titleRes: Int,
    val icon: ImageVector
) {
    HOME(R.string.tab_home, Icons.Default.Home),
    HISTORY(R.string.tab_history, Icons.Default.History),
    SETTINGS(R.string.tab_settings, Icons.Default.Settings)
}
