/*
 * Builds the app's navigation graph by mapping each Screen route to a destination factory, whose
 * result is invoked with the composable's animation scope and back stack entry. Screens that work
 * on one picked image share pendingImageUri, Main and BatchUpscale share pendingImageUris, and
 * Main and Enlarge share the chosen model type, so a value set on one screen is read by the next
 * after navigation. Image picking comes from the caller as callbacks that take a result handler,
 * and the destinations receive those callbacks rather than the picker itself.
 */
package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.MainViewModel
import com.app.aiimglarger.util.ImagePickerHelper

@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    startDestination: String = Screen.Main.route,
    mainViewModel: MainViewModel = hiltViewModel(),
    imagePickerHelper: ImagePickerHelper,
    onPickImage: ((Uri?) -> Unit) -> Unit,
    onTakePicture: ((Uri?) -> Unit) -> Unit,
    onPickMultipleImages: ((List<Uri>) -> Unit) -> Unit
) {
    // Held with plain remember, unlike the model type below, so the picked URI survives
    // recomposition and navigation between these destinations but not recreation of the
    // composition.
    val pendingImageUri = remember { mutableStateOf<Uri?>(null) }
    // Starts empty, and only Main and BatchUpscale receive this list.
    val pendingImageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Null means no model has been chosen yet; Main sets it and Enlarge reads it together with
    // pendingImageUri. Saved, so the choice outlives a recreation while the picker is open.
    val pendingEnlargeModelType = rememberSaveable { mutableStateOf<ModelType?>(null) }

    // 为各个界面定义统一的进入和退出动画
    val slideInTransition = slideInHorizontally(
        animationSpec = tween(300),
        initialOffsetX = { fullWidth -> fullWidth }
    )
    
    // With targetOffsetX equal to the full width, the leaving screen moves right by its own width.
    // On a screen 1080 px wide it goes from x 0 to 1080 over 300 ms, mirroring the entry from the
    // right.
    val slideOutTransition = slideOutHorizontally(
        animationSpec = tween(300),
        targetOffsetX = { fullWidth -> fullWidth }
    )

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // Main 界面作为主入口点，不需要动画
        composable(
            Screen.Main.route,
            content = { entry -> MainDestination(
                onPickImage,
                onPickMultipleImages,
                navController,
                pendingImageUri,
                pendingImageUris,
                pendingEnlargeModelType
            )(this, entry) }
        )

        // Enlarge gets no picker callback, so the image it works on is whatever an earlier screen
        // left in pendingImageUri, read together with the model type.
        composable(
            Screen.Enlarge.route,
            enterTransition = { slideInTransition },
            exitTransition = { slideOutTransition },
            content = { entry -> EnlargeDestination(
                navController,
                pendingImageUri,
                pendingEnlargeModelType
            )(this, entry) }
        )

        // BatchUpscale can add images through onPickMultipleImages and also sees the list left by
        // Main.
        composable(
            Screen.BatchUpscale.route,
            enterTransition = { slideInTransition },
            exitTransition = { slideOutTransition },
            content = { entry -> BatchUpscaleDestination(
                onPickMultipleImages,
                pendingImageUris,
                navController
            )(this, entry) }
        )

        // Beauty and Adjust take the same single pending URI as Enlarge, plus the controller for
        // leaving.
        composable(
            Screen.Beauty.route,
            enterTransition = { slideInTransition },
            exitTransition = { slideOutTransition },
            content = { entry ->
                BeautyDestination(pendingImageUri, navController)(this, entry)
            }
        )

        composable(
            Screen.Adjust.route,
            enterTransition = { slideInTransition },
            exitTransition = { slideOutTransition },
            content = { entry ->
                AdjustDestination(pendingImageUri, navController)(this, entry)
            }
        )

        // No transitions are given here or for History and Settings, so these routes use the
        // NavHost defaults.
        composable(
            Screen.Filter.route,
            content = { entry ->
                FilterDestination(pendingImageUri, navController)(this, entry)
            }
        )

        composable(
            Screen.History.route,
            content = { entry ->
                HistoryDestination(navController)(this, entry)
            }
        )

        composable(
            Screen.HistoryDetail.route,
            enterTransition = { slideInTransition },
            exitTransition = { slideOutTransition },
            content = { entry ->
                HistoryDetailDestination(navController)(this, entry)
            }
        )

        composable(
            Screen.Settings.route,
            content = { entry ->
                SettingsDestination(navController)(this, entry)
            }
        )

        composable(
            Screen.Purchase.route,
            enterTransition = { slideInTransition },
            exitTransition = { slideOutTransition },
            content = { entry ->
                PurchaseDestination(navController)(this, entry)
            }
        )
    }
}
