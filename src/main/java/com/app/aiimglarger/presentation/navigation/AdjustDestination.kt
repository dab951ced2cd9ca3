package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.data.model.AdjustFeature
import com.app.aiimglarger.presentation.adjust.ImageAdjustScreen
import com.app.aiimglarger.presentation.components.CropScreen

/**
 * Builds the adjust destination on the pending image, opening on [initialFeature]. The crop
 * screen opens over it in a full-screen dialog; a crop replaces the pending image, and the adjust
 * screen reloads from it.
 */
class AdjustDestination(
    private val pendingImageUri: MutableState<Uri?>,
    private val navController: NavHostController,
    private val initialFeature: AdjustFeature = AdjustFeature.MAGIC_SHARP
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // rememberSaveable keeps the crop dialog open across recreation, provided a pending image
        // is still set.
        val cropping = rememberSaveable { mutableStateOf(false) }
        // Back clears the pending image before popping, so the next entry does not see the old
        // image.
        ImageAdjustScreen(
            imageUri = pendingImageUri.value,
            onBack = {
                pendingImageUri.value = null
                navController.popBackStack()
            },
            onCropClick = { cropping.value = true },
            onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) },
            initialFeature = initialFeature
        )
        // Renders nothing unless cropping is on and an image is pending.
        PendingImageCropDialog(cropping, pendingImageUri)
    }
}

/**
 * While cropping, the crop screen over the editing screen in a full-screen dialog; a crop replaces
 * the pending image, from which the editing screen reloads.
 */
@Composable
internal fun PendingImageCropDialog(cropping: MutableState<Boolean>, pendingImageUri: MutableState<Uri?>) {
    // Read once, so the null check and CropScreen use the same value.
    val uri = pendingImageUri.value
    if (cropping.value && uri != null) {
        // usePlatformDefaultWidth = false lets the crop screen use the full window width instead
        // of the platform's dialog width.
        Dialog(onDismissRequest = { cropping.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A crop stores the new image and then closes. Dismissing only closes, so the old
            // image stays.
            CropScreen(
                imageUri = uri,
                onCropped = { cropped ->
                    pendingImageUri.value = cropped
                    cropping.value = false
                },
                onDismiss = { cropping.value = false }
            )
        }
    }
}
