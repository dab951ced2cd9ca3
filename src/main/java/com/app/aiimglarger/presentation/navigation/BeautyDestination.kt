package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.presentation.beauty.BeautyScreen

/**
 * Builds the beauty destination on the pending image. The crop screen opens over it; a crop
 * replaces the pending image, and the beauty screen reloads from it.
 */
class BeautyDestination(
    private val pendingImageUri: MutableState<Uri?>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // rememberSaveable keeps the crop flag across configuration changes, so an open crop
        // dialog comes back after a rotation.
        val cropping = rememberSaveable { mutableStateOf(false) }
        BeautyScreen(
            imageUri = pendingImageUri.value,
            onBack = {
                pendingImageUri.value = null
                navController.popBackStack()
            },
            onCropClick = { cropping.value = true },
            onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) }
        )
        // Placed after the screen so it draws on top; it gets the flag and the shared URI that a
        // crop replaces.
        PendingImageCropDialog(cropping, pendingImageUri)
    }
}
