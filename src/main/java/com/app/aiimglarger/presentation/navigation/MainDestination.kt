/*
 * Builds MainScreen from the image pickers, a navigation callback and the three pending states,
 * with history and settings supplied as embedded content. The animation scope and back stack entry
 * it receives are not used.
 */
package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.history.HistoryScreen
import com.app.aiimglarger.presentation.history.HistoryViewModel
import com.app.aiimglarger.presentation.main.MainScreen
import com.app.aiimglarger.presentation.settings.SettingsScreen

/**
 * Builds the main destination; a picked image or model choice is written to the shared pending
 * state before the destination screen is opened.
 */
class MainDestination(
    private val onPickImage: ((Uri?) -> Unit) -> Unit,
    private val onPickMultipleImages: ((List<Uri>) -> Unit) -> Unit,
    private val navController: NavHostController,
    private val pendingImageUri: MutableState<Uri?>,
    private val pendingImageUris: MutableState<List<Uri>>,
    private val pendingEnlargeModelType: MutableState<ModelType?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // hiltViewModel resolves against the current ViewModelStoreOwner, so the embedded history
        // list and the delete-all action both work on this one HistoryViewModel instance.
        val historyViewModel: HistoryViewModel = hiltViewModel()
        // The pending MutableState objects themselves are passed, not their values, so MainScreen
        // writes into the same state objects this destination was built with.
        MainScreen(
            onPickImage = onPickImage,
            onPickMultipleImages = onPickMultipleImages,
            onNavigate = { route -> navController.navigate(route) },
            historyContent = { HistoryScreen(onNavigate = { route -> navController.navigate(route) }, viewModel = historyViewModel) },
            settingsContent = { SettingsScreen(showTopBar = false) },
            onDeleteAllHistory = { historyViewModel.deleteAllRecords() },
            pendingImageUri = pendingImageUri,
            pendingImageUris = pendingImageUris,
            pendingEnlargeModelType = pendingEnlargeModelType
        )
    }
}
