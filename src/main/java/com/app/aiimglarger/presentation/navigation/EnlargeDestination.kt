/*
 * Adapts the enlarge screen to a navigation destination, seeding it with an image URI and a model
 * type read from two shared MutableState holders; the scope and back-stack entry parameters go
 * unused.
 */
package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.enlarge.EnlargeScreen

class EnlargeDestination(
    private val navController: NavHostController,
    private val pendingImageUri: MutableState<Uri?>,
    private val pendingEnlargeModelType: MutableState<ModelType?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both initial values are read at composition time, and onBack resets each to null before
        // popping, so a later entry starts with no preselected image or model.
        EnlargeScreen(
            onBack = {
                pendingImageUri.value = null
                pendingEnlargeModelType.value = null
                navController.popBackStack()
            },
            onNavigateToSettings = { route -> navController.navigate(route) },
            onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) },
            initialImageUri = pendingImageUri.value,
            initialModelType = pendingEnlargeModelType.value
        )
    }
}
