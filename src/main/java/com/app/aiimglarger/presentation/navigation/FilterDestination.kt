package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.app.aiimglarger.data.model.AdjustFeature

/**
 * Builds the filter destination: the adjust screen on the pending image, opened on its presets.
 */
class FilterDestination(
    private val pendingImageUri: MutableState<Uri?>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A new AdjustDestination is built on each recomposition and called at once with the same
        // scope and entry; PRESET picks the feature it opens on.
        AdjustDestination(pendingImageUri, navController, AdjustFeature.PRESET)(scope, backStackEntry)
    }
}
