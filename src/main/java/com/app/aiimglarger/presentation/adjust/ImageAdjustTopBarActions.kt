/*
 * Turns the adjust screen's shared State handles into the enabled state and tint of three top-bar
 * controls, each time it is invoked inside the bar's row. Crop and reset both need the same ready
 * flag but opposite edit conditions, so at most one of them is enabled at a time. Save also waits
 * for adjusting to finish, and runs its credit check and the save in a coroutine tied to the
 * composition.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import kotlinx.coroutines.launch

/**
 * Actions of the adjust screen's top bar: crop, reset all (asks first) and save. Crop reloads the
 * image, so it is offered only before any adjustment; saving needs a credit or a purchase, else
 * the no-credits dialog opens.
 */
internal class ImageAdjustTopBarActions(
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
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The scope belongs to this composition, so a save launched from it is cancelled if the
        // top bar leaves composition.
        val scope = rememberCoroutineScope()
        val selectedLUT = viewModel.selectedLUT.collectAsState()
        // Any one of the three conditions makes the bar busy. For example, while a save runs
        // isSaving is true, so ready turns false and all three controls are disabled.
        val busy = isOnlineProcessing || isSaving.value || state.value is ImageAdjustState.Processing
        // A preview bitmap is also required, so nothing can be pressed before an image is loaded.
        val ready = previewImage.value != null && !busy
        // A chosen LUT counts as an edit even when hasAnyAdjustments() returns false.
        val edited = parameters.value.hasAnyAdjustments() || selectedLUT.value != null
        // Example: with a preview loaded, nothing busy and no edits, crop is enabled and reset is
        // disabled; after one adjustment the two swap.
        IconButton(onClick = onCropClick, enabled = ready && !edited) {
            Icon(Icons.Default.Crop, contentDescription = stringResource(R.string.cd_crop), tint = iconTint(ready && !edited))
        }
        IconButton(onClick = { showResetAlert.value = true }, enabled = ready && edited) {
            Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.cd_reset), tint = iconTint(ready && edited))
        }
        Button(
            onClick = {
                scope.launch {
                    // The credit check runs inside the coroutine; if it fails, only the dialog
                    // flag is set and isSaving is left as it was.
                    if (!viewModel.canProcess()) {
                        viewModel.setShowNoCreditsDialog(true)
                    } else {
                        // This is set before the save starts, so the next recomposition disables
                        // Save and a second tap cannot launch a parallel save.
                        isSaving.value = true
                        // The save helper gets the saving flag, both messages and the toast
                        // states, and is invoked with the launched coroutine's scope.
                        SaveAdjustedImage(
                            viewModel, strSaved, strSaveFailed, isSaving, saveToastMessage, showSaveToast
                        )(this)
                    }
                }
            },
            enabled = ready && !isAdjusting.value,
            modifier = Modifier.padding(end = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue, contentColor = Color.White),
            content = rowSlot(ComposableSingletonsImageAdjustScreenKt.lambda_3)
        )
    }
}

/**
 * Disabled icons stay white but drop to 38% opacity instead of changing colour.
 */
private fun iconTint(enabled: Boolean) = if (enabled) Color.White else Color.White.copy(alpha = 0.38f)
