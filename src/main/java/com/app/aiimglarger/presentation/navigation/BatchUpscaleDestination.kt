/*
 * Connects the navigation graph to the batch-upscale screen: invoke ignores its scope and
 * back-stack entry and feeds the screen from a URI list held in a shared MutableState. Going back
 * empties that list before popping, so an old batch does not show up on a later visit.
 */
package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.presentation.batch.BatchUpscaleScreen

class BatchUpscaleDestination(
    private val onPickMultipleImages: ((List<Uri>) -> Unit) -> Unit,
    private val pendingImageUris: MutableState<List<Uri>>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading value during composition subscribes to the state, so replacing the list
        // recomposes the screen.
        val imageUris = pendingImageUris.value
        // Forwards the picked URIs to the screen's callback; recreated only when the picker changes
        val pickMultiple = remember(onPickMultipleImages) {
            { callback: (List<Uri>) -> Unit ->
                onPickMultipleImages { uris -> callback(uris) }
            }
        }
        // Purchase navigation only pushes a route, while onBack clears the shared list before it
        // pops.
        BatchUpscaleScreen(
            imageUris = imageUris,
            onBack = {
                pendingImageUris.value = emptyList()
                navController.popBackStack()
            },
            onPickImages = pickMultiple,
            onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) }
        )
    }
}
