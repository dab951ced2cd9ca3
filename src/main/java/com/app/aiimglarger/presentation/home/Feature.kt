/*
 * Immutable bundle of a home entry's title and description ids, icon, route and gradient.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

data class Feature(
    val titleRes: Int,
    val descriptionRes: Int,
    val icon: ImageVector,
    val route: String,
    val gradient: Brush
)
