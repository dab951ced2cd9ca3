package com.app.aiimglarger.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.presentation.purchase.PurchaseScreen

/**
 * Builds the purchase destination; leaving it, by back or after a restore, pops to the screen
 * that opened it.
 */
class PurchaseDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Only onBack is passed; the screen calls it both from the back arrow and after an alert
        // that asks to close.
        PurchaseScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
