/*
 * Shows the settings screen with its default top bar; the animation scope and back stack entry it
 * receives are not used.
 */
package com.app.aiimglarger.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.presentation.settings.SettingsScreen

/**
 * Builds the settings destination; back pops it off the stack.
 */
class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(onNavigateBack = { navController.popBackStack() })
    }
}
