/*
 * Shows the history screen and passes every route it asks for straight to the NavHostController;
 * the animation scope and back stack entry it receives are not used.
 */
package com.app.aiimglarger.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.presentation.history.HistoryScreen

/**
 * Builds the history destination; a record opens its detail route.
 */
class HistoryDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        HistoryScreen(onNavigate = { route -> navController.navigate(route) })
    }
}
