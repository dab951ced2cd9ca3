/*
 * Renders the adjust screen's top app bar from state holders and callbacks fixed at construction.
 * Invoking the object inside composition builds a Material3 TopAppBar. Its navigation slot holds
 * an ImageAdjustBackButton wired to handleBackPressed, and its actions slot holds
 * ImageAdjustTopBarActions. Every other constructor value is forwarded by position in the same
 * order, so that order must keep matching the actions' parameters. This class reads none of the
 * states itself.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState

internal class ImageAdjustTopBar(
    private val handleBackPressed: () -> Unit,
    private val isOnlineProcessing: Boolean,
    private val onCropClick: () -> Unit,
    private val parameters: State<ImageAdjustParameters>,
    private val showResetAlert: MutableState<Boolean>,
    private val previewImage: State<Bitmap?>,
    private val state: State<ImageAdjustState>,
    private val isSaving: MutableState<Boolean>,
    private val isAdjusting: State<Boolean>,
    private val viewModel: ImageAdjustViewModel,
    private val strSaved: String,
    private val strSaveFailed: String,
    private val saveToastMessage: MutableState<String>,
    private val showSaveToast: MutableState<Boolean>
    ) {
    /**
     * Opt-in is required because Material3 marks TopAppBar as experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Both helper objects are rebuilt on every recomposition and invoked at once, and the
        // actions lambda passes its RowScope receiver as this.
        TopAppBar(
            title = ComposableSingletonsImageAdjustScreenKt.lambda_1 as (@Composable () -> Unit),
            navigationIcon = { ImageAdjustBackButton(handleBackPressed)() },
            actions = {
                ImageAdjustTopBarActions(
                    isOnlineProcessing, onCropClick, parameters, showResetAlert,
                    previewImage, state, isSaving, isAdjusting, viewModel,
                    strSaved, strSaveFailed, saveToastMessage, showSaveToast
                )(this)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF121212),
                titleContentColor = Color.White
            )
        )
    }
}
