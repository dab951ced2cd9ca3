/*
 * Builds the beauty editor's top bar from state holders and callbacks passed into the constructor,
 * and turns their current values into which actions are enabled. The composable reads the
 * parameters, preview image, processing state and save flag each time it composes, so changes to
 * those State objects recompose the bar. Reset clears nothing itself; it only raises
 * showResetAlert. Save sets isSaving to true, then launches SaveBeautyImage in the view model's
 * scope, passing the same isSaving and toast states to it. isOnlineProcessing is a plain Boolean
 * fixed at construction, so it changes only when a new instance is built.
 */
package com.app.aiimglarger.presentation.beauty

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.BeautyState
import com.app.aiimglarger.presentation.adjust.rowSlot
import kotlinx.coroutines.launch

// Top app bar of the beauty screen: back navigation plus reset, crop and save actions.
internal class BeautyTopBar(
    private val handleBackPressed: () -> Unit,
    private val isOnlineProcessing: Boolean,
    private val onCropClick: () -> Unit,
    private val parameters: State<BeautyParameters>,
    private val showResetAlert: MutableState<Boolean>,
    private val previewImage: State<Bitmap?>,
    private val state: State<BeautyState>,
    private val isSaving: MutableState<Boolean>,
    private val viewModel: BeautyViewModel,
    private val context: Context,
    private val saveToastMessage: MutableState<String>,
    private val showSaveToast: MutableState<Boolean>
) {
    /**
     * The invoke operator lets callers compose the bar as BeautyTopBar(...)(); the opt-in is
     * needed because TopAppBar is an experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
            // The title is a lambda cast from a singleton. The back button is built as a new
            // object and invoked on every composition.
            TopAppBar(
                        title = ComposableSingletonsBeautyScreenKt.topBarTitle as (@Composable () -> Unit),
                        navigationIcon = { BeautyBackButton(handleBackPressed)() },
                        actions = {
                    val hasAnyAdjustment = parameters.value.hasAnyAdjustment()
                    val resetEnabled = hasAnyAdjustment && !isOnlineProcessing
                    Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(end = 4.dp)
                    ) {
                        // Reset needs both an adjustment and no online processing. For example,
                        // hasAnyAdjustment true with isOnlineProcessing true gives resetEnabled
                        // false, so taps are ignored. Clipping to a circle before clickable keeps
                        // the click ripple inside the 36dp circle.
                        Box(
                                modifier = Modifier.size(36.dp).clip(
                                    CircleShape
                                ).clickable(
                                    enabled = resetEnabled,
                                    onClick = { showResetAlert.value = true }
                                ),
                                contentAlignment = Alignment.Center
                        ) {
                            // A disabled action is shown as the same white icon at 30% alpha; this
                            // tint must stay tied to resetEnabled so the look matches whether the
                            // click works.
                            val tint = if (resetEnabled) Color.White else Color.White.copy(alpha = 0.3f)
                            // The content description comes from a string resource, so the reset
                            // label follows the app's localisation.
                            Icon(
                                    imageVector = Icons.Default.RestartAlt,
                                    contentDescription = stringResource(R.string.btn_reset),
                                    modifier = Modifier.size(20.dp),
                                    tint = tint
                            )
                        }
                        // Crop depends only on isOnlineProcessing; it stays enabled even when no
                        // adjustment has been made.
                        Box(
                                modifier = Modifier.size(36.dp).clip(
                                    CircleShape
                                ).clickable(
                                    enabled = !isOnlineProcessing,
                                    onClick = onCropClick
                                ),
                                contentAlignment = Alignment.Center
                        ) {
                            // Uses the same 30% alpha dimming rule as reset, keyed to the crop
                            // button's own enabled condition.
                            val cropTint = if (!isOnlineProcessing) Color.White else Color.White.copy(alpha = 0.3f)
                            // The crop icon's content description comes from its own string
                            // resource, separate from the reset label.
                            Icon(
                                    imageVector = Icons.Default.Crop,
                                    contentDescription = stringResource(R.string.cd_crop),
                                    modifier = Modifier.size(20.dp),
                                    tint = cropTint
                            )
                        }
                        // Save is enabled only if a preview exists, the state is not Processing,
                        // and no save is running. For example, with a preview present and isSaving
                        // false, a tap sets isSaving true before the coroutine starts, so the next
                        // recomposition disables the button and a second tap cannot launch a
                        // second save. When disabled, the button keeps the same blue at 30% alpha.
                        Button(
                                onClick = {
                                    isSaving.value = true
                                    viewModel.viewModelScope.launch(
                                        block = SaveBeautyImage(
                                            viewModel,
                                            context,
                                            isSaving,
                                            saveToastMessage,
                                            showSaveToast
                                        )
                                    )
                                },
                                enabled = previewImage.value != null && state.value !is BeautyState.Processing && !isSaving.value,
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF0059FF),
                                    disabledContainerColor = Color(0xFF0059FF).copy(alpha = 0.3f)
                                ),
                                contentPadding = PaddingValues(
                                    horizontal = 12.dp,
                                    vertical = 6.dp
                                ),
                                content = rowSlot(ComposableSingletonsBeautyScreenKt.saveLabel)
                        )
                    }
                },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color(0xFF121212),
                            titleContentColor = Color.White
                        )
            )
    }
}
