package com.app.aiimglarger.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.presentation.history.HistoryDetailScreen

/**
 * Builds the history detail destination; its view model reads recordId from the route's
 * arguments, and back pops it off the stack.
 */
class HistoryDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Only onBack is wired; the record id reaches the screen through its view model's route
        // arguments, not through this call.
        HistoryDetailScreen(onBack = { navController.popBackStack() })
    }
}
