/*
 * Runs the face retouch editor as one screen. It collects the view model's flows as Compose state:
 * the editing state, parameters, preview and compare images, online stage and progress, credits
 * and ads. It draws the preview, or the original while the compare gesture holds, and sends every
 * edit back through the view model. Slider moves in FeatureControlPanel go to
 * viewModel.updateParameter, and the Magic button runs StartMagicRetouch in a coroutine. The flags
 * for dialogs, saving and the toast are plain remembered state, shared with BeautyTopBar,
 * SaveToastTimer and the dialogs. The system back and the top bar's back both go through one
 * handler.
 */
package com.app.aiimglarger.presentation.beauty

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.BeautyState
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.adjust.rowSlot
import com.app.aiimglarger.presentation.adjust.thumbSlot
import com.app.aiimglarger.presentation.components.EditorDialog
import com.app.aiimglarger.presentation.components.ErrorNote
import com.app.aiimglarger.presentation.components.LoadOncePerImage
import com.app.aiimglarger.presentation.components.NoCreditsAlertDialog
import com.app.aiimglarger.presentation.components.OnlineProgressOverlay
import com.app.aiimglarger.presentation.components.ParameterSliderRow
import com.app.aiimglarger.presentation.components.SaveToast
import com.app.aiimglarger.presentation.components.SaveToastTimer
import com.app.aiimglarger.presentation.components.SavingOverlay
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import kotlinx.coroutines.launch

/** Texts of the beauty screen that have no string resource. */
internal object BeautyStrings {
    const val END_NOW = "End Now"
}

/**
 * Shorthand for the holder of this screen's prebuilt content lambdas (icons, dialog titles,
 * messages and button labels), which are passed to slot, rowSlot and thumbSlot below.
 */
private val singletons get() = ComposableSingletonsBeautyScreenKt

@Suppress("UNCHECKED_CAST")
private fun slot(lambda: (Composer, Int) -> Unit) = lambda as (@Composable () -> Unit)

/**
 * Retouches the face in one image: the picked image is loaded from imageUri, a face is found on
 * it, and the feature tabs below change the preview (Magic sends it to the online service).
 * Holding a finger on the image shows the original. Leaving asks first while changes are unsaved
 * or an online job runs.
 */
@Composable
fun BeautyScreen(
    imageUri: Uri?,
    onBack: () -> Unit,
    onCropClick: () -> Unit = {},
    onNavigateToPurchase: () -> Unit = {},
    viewModel: BeautyViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // state, parameters and previewImage stay as State objects instead of being read with by,
    // because the same objects are passed whole to BeautyTopBar, which reads them there.
    val state = viewModel.state.collectAsState()
    val parameters = viewModel.parameters.collectAsState()
    val previewImage = viewModel.previewImage.collectAsState()
    val compareImage by viewModel.compareOriginalImage.collectAsState()
    val showCompare by viewModel.showCompare.collectAsState()
    val modelType by viewModel.modelType.collectAsState()
    val progress by viewModel.processingProgress.collectAsState()
    val stage by viewModel.processingStage.collectAsState()
    val showNoCreditsDialog by viewModel.showNoCreditsDialog.collectAsState()
    val isAdAvailable by viewModel.isAdAvailable.collectAsState()
    val isAdLoading by viewModel.isAdLoading.collectAsState()

    // Starts on Magic. rememberSaveable keeps the open tab across configuration changes, but the
    // flags below use plain remember and start false again.
    val feature = rememberSaveable { mutableStateOf(BeautyFeature.MAGIC_RETOUCH) }
    val showResetAlert = remember { mutableStateOf(false) }
    val showLeaveOnlineDialog = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    // isSaving, saveToastMessage and showSaveToast are passed to BeautyTopBar, and showSaveToast
    // also to SaveToastTimer. This screen only reads them to draw SavingOverlay and SaveToast.
    val isSaving = remember { mutableStateOf(false) }
    val saveToastMessage = remember { mutableStateOf("") }
    val showSaveToast = remember { mutableStateOf(false) }
    // The preview that was last saved: changes count as unsaved until the preview is that bitmap.
    val savedPreview = remember { mutableStateOf<Bitmap?>(null) }
    // Resolved during composition because SaveToastTimer takes the text as a plain String.
    val strSaved = stringResource(R.string.label_image_saved_to_photos)

    // Only Processing with the ONLINE model counts as an online job. Processing with any other
    // model type keeps the image and shows just the small corner spinner below.
    val isOnlineProcessing = state.value is BeautyState.Processing && modelType == ModelType.ONLINE
    // Unsaved means that some adjustment is set and the current preview is not the very bitmap
    // object last saved. The check compares identity, not pixels, so any new preview bitmap counts
    // as unsaved even if it looks the same.
    val hasUnsavedChanges = parameters.value.hasAnyAdjustment() && previewImage.value !== savedPreview.value

    LoadOncePerImage(imageUri) { viewModel.loadImage(it) }
    // Keyed on Unit, so it runs once when the screen enters composition. This starts loading the
    // rewarded ad before the no-credits dialog may offer it.
    LaunchedEffect(Unit) { viewModel.preloadRewardedAd() }
    SaveToastTimer(showSaveToast, saveToastMessage.value, strSaved, savedPreview, previewImage.value)

    // Picks in a fixed order. A running online job opens the leave dialog even if there are
    // unsaved changes. Otherwise unsaved changes open the discard dialog, and with neither the
    // screen leaves at once. The same lambda serves BackHandler and is passed to BeautyTopBar.
    val handleBackPressed: () -> Unit = {
        when {
            isOnlineProcessing -> showLeaveOnlineDialog.value = true
            hasUnsavedChanges -> showDiscardDialog.value = true
            else -> onBack()
        }
    }
    BackHandler(onBack = handleBackPressed)

    // BeautyTopBar returns the bar's content, which is invoked at once inside the slot. The bottom
    // panel is enabled only once a preview exists and while no online job runs, so sliders, resets
    // and Magic are inactive on an empty screen and during upload.
    Scaffold(
        topBar = {
            BeautyTopBar(
                handleBackPressed, isOnlineProcessing, onCropClick, parameters, showResetAlert,
                previewImage, state, isSaving, viewModel, context, saveToastMessage, showSaveToast
            )()
        },
        bottomBar = {
            FeatureControlPanel(feature, parameters.value, previewImage.value != null && !isOnlineProcessing, viewModel)
        },
        containerColor = Color(0xFF121212)
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .pointerInput(Unit) { HoldToCompareGesture(viewModel)(this) },
            contentAlignment = Alignment.Center
        ) {
            // Either bitmap may be null while loading, so each branch below checks shown before
            // using it.
            val shown = if (showCompare) compareImage else previewImage.value
            val current = state.value
            when {
                // A recycled bitmap cannot be drawn, so it is skipped. The screen then falls
                // through to the error text or the spinner.
                shown != null && !shown.isRecycled -> Image(
                    bitmap = shown.asImageBitmap(),
                    contentDescription = stringResource(if (showCompare) R.string.cd_compare else R.string.cd_preview),
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    contentScale = ContentScale.Fit
                )
                // The full error text replaces the image only when there is no bitmap to show.
                // With a bitmap, the ErrorNote below shows the message over the image instead.
                current is BeautyState.Error -> Text(current.message, color = Color.White, modifier = Modifier.padding(24.dp))
                else -> CircularProgressIndicator(color = PrimaryBlue)
            }
            if (current is BeautyState.Error && shown != null) ErrorNote(current.message)
            // The compare hint appears only while some adjustment is set and the original is not
            // already on screen.
            if (!showCompare && shown != null && parameters.value.hasAnyAdjustment()) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(20.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(8.dp)
                ) { slot(singletons.compareIcon)() }
            }
            // Local processing keeps the image visible and adds only this small corner spinner.
            // Online processing gets the full overlay below instead.
            if (current is BeautyState.Processing && !isOnlineProcessing && shown != null) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopEnd).padding(20.dp).size(20.dp),
                    color = Color.White, strokeWidth = 2.dp
                )
            }
            if (isOnlineProcessing) {
                // Maps the view model's stage string to a label. Any stage other than the two
                // named ones shows the generic processing text.
                val stageText = when (stage) {
                    "uploading" -> R.string.beauty_uploading
                    "downloading" -> R.string.beauty_downloading
                    else -> R.string.beauty_processing_ongoing
                }
                OnlineProgressOverlay(stringResource(stageText), progress) { OnlineOverlayPointerInput()(this) }
            }
            if (isSaving.value) SavingOverlay { SavingOverlayPointerInput()(this) }
            if (showSaveToast.value) SaveToast(saveToastMessage.value)
        }
    }

    // Leave dialog for a running online job. Its dismiss slot is the stayHereLabel content, and
    // its confirm slot is the button built by EndNowButton, which receives the view model, onBack
    // and this flag.
    EditorDialog(showLeaveOnlineDialog, slot(singletons.leavePageTitle), slot(singletons.leavePageMessage), rowSlot(singletons.stayHereLabel)) {
        EndNowButton(viewModel, onBack, showLeaveOnlineDialog)()
    }
    // Confirming clears the flag before onBack, so the dialog is not left open if the screen stays
    // composed.
    EditorDialog(showDiscardDialog, slot(singletons.discardTitle), slot(singletons.discardMessage), rowSlot(singletons.discardCancelLabel)) {
        TextButton(onClick = {
            showDiscardDialog.value = false
            onBack()
        }, content = rowSlot(singletons.discardLabel))
    }
    // The reset dialog's flag is set from BeautyTopBar, which receives showResetAlert. Confirming
    // calls viewModel.resetParameters, unlike the panel's reset icon, which zeroes only the open
    // feature's sliders.
    EditorDialog(showResetAlert, slot(singletons.resetTitle), slot(singletons.resetMessage), rowSlot(singletons.resetCancelLabel)) {
        TextButton(onClick = {
            showResetAlert.value = false
            viewModel.resetParameters()
        }, content = rowSlot(singletons.resetConfirmLabel))
    }
    // The dialog's visibility lives in the view model, so each action closes it there. Watching an
    // ad needs an Activity, and the tap does nothing if the context is not one. With an ad, the
    // dialog is closed only from the onRewarded callback.
    if (showNoCreditsDialog) {
        NoCreditsAlertDialog(
            isAdAvailable = isAdAvailable,
            isAdLoading = isAdLoading,
            onWatchAd = {
                (context as? Activity)?.let { viewModel.showRewardedAd(it, onRewarded = { viewModel.setShowNoCreditsDialog(false) }) }
            },
            onUpgrade = {
                viewModel.setShowNoCreditsDialog(false)
                onNavigateToPurchase()
            },
            onDismiss = { viewModel.setShowNoCreditsDialog(false) }
        )
    }
}

/** One slider of a feature: its label, its range and its parameter. */
private class BeautySlider(
    @StringRes val label: Int,
    val range: ClosedFloatingPointRange<Float>,
    val value: (BeautyParameters) -> Float,
    val with: (BeautyParameters, Float) -> BeautyParameters
)

/**
 * Slider ranges: signed ones run both ways from 0, positive ones only upward. 0 lies in both
 * ranges, and the feature reset sets every slider of a tab to 0.
 */
private val signed = -1f..1f
private val positive = 0f..1f

/**
 * Each slider reads its field with value and writes it through with, which makes a copy. The same
 * list therefore drives the shown values, the changes and the per-feature reset. Magic has no
 * sliders and shows its upload button instead.
 */
private fun slidersFor(feature: BeautyFeature): List<BeautySlider> = when (feature) {
    BeautyFeature.MAGIC_RETOUCH -> emptyList()
    BeautyFeature.EYE_ENHANCEMENT -> listOf(
        BeautySlider(R.string.slider_sharpness, positive, { it.eyeSharpness }) { p, v -> p.copy(eyeSharpness = v) },
        BeautySlider(R.string.slider_brightness, signed, { it.eyeBrightness }) { p, v -> p.copy(eyeBrightness = v) }
    )
    BeautyFeature.BROW_ENHANCEMENT -> listOf(
        BeautySlider(R.string.slider_sharpness, positive, { it.browSharpness }) { p, v -> p.copy(browSharpness = v) },
        BeautySlider(R.string.slider_density, positive, { it.browDensity }) { p, v -> p.copy(browDensity = v) },
        BeautySlider(R.string.slider_contrast, positive, { it.browContrast }) { p, v -> p.copy(browContrast = v) }
    )
    // This tab also carries the skin sliders, so with five rows it relies on the scrolling area
    // inside the fixed-height panel.
    BeautyFeature.FACE_SHAPE -> listOf(
        BeautySlider(R.string.slider_face_slimming, signed, { it.faceSlimming }) { p, v -> p.copy(faceSlimming = v) },
        BeautySlider(R.string.slider_smoothing, positive, { it.skinSmoothing }) { p, v -> p.copy(skinSmoothing = v) },
        BeautySlider(R.string.slider_brightening, positive, { it.skinBrightening }) { p, v -> p.copy(skinBrightening = v) },
        BeautySlider(R.string.slider_tone_uniformity, positive, { it.skinToneNormalization }) { p, v -> p.copy(skinToneNormalization = v) },
        BeautySlider(R.string.slider_shadow_lightening, positive, { it.shadowLightening }) { p, v -> p.copy(shadowLightening = v) }
    )
    BeautyFeature.EYE_SIZE -> listOf(
        BeautySlider(R.string.slider_both_eyes, signed, { it.eyeEnlargement }) { p, v -> p.copy(eyeEnlargement = v) },
        BeautySlider(R.string.slider_left_eye, signed, { it.leftEyeSize }) { p, v -> p.copy(leftEyeSize = v) },
        BeautySlider(R.string.slider_right_eye, signed, { it.rightEyeSize }) { p, v -> p.copy(rightEyeSize = v) }
    )
    BeautyFeature.LIP_ENHANCEMENT -> listOf(
        BeautySlider(R.string.label_intensity, positive, { it.lipColorIntensity }) { p, v -> p.copy(lipColorIntensity = v) },
        BeautySlider(R.string.slider_hue, signed, { it.lipColorHue }) { p, v -> p.copy(lipColorHue = v) },
        BeautySlider(R.string.slider_saturation, signed, { it.lipSaturation }) { p, v -> p.copy(lipSaturation = v) }
    )
}

/**
 * The open feature's controls above the feature tabs: Magic's upload button, or the feature's
 * sliders with a reset of that feature. Slider values go to the view model, which debounces them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeatureControlPanel(
    feature: MutableState<BeautyFeature>,
    parameters: BeautyParameters,
    enabled: Boolean,
    viewModel: BeautyViewModel
) {
    // Coroutines started from the Magic button run in this scope and are cancelled when the panel
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Rebuilt on each composition from the open tab. It only creates a few small lambda lists.
    val sliders = slidersFor(feature.value)
    Column(Modifier.fillMaxWidth().background(Color(0xFF1C1C1E)).navigationBarsPadding()) {
        // One height for every feature, so the image area keeps its size between tabs.
        Column(Modifier.fillMaxWidth().height(236.dp).padding(vertical = 8.dp), verticalArrangement = Arrangement.Center) {
            if (feature.value == BeautyFeature.MAGIC_RETOUCH) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.label_magic_retouch_desc), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                    Spacer(Modifier.size(16.dp))
                    // StartMagicRetouch(viewModel) returns a block that runs inside the launched
                    // coroutine, with that coroutine's scope as its receiver.
                    Button(
                        onClick = { scope.launch { StartMagicRetouch(viewModel)(this) } },
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue, contentColor = Color.White),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.btn_upload_and_process)) }
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(feature.value.stringResId), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Row(
                        Modifier.clickable(enabled = enabled) {
                            // Folds over the open tab's sliders, setting each field to 0 in a
                            // single updateParameter call, so other tabs keep their values. For
                            // example, on the eye tab only eyeSharpness and eyeBrightness become
                            // 0.
                            viewModel.updateParameter { p -> sliders.fold(p) { acc, slider -> slider.with(acc, 0f) } }
                        }.padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) { slot(singletons.resetIcon)() }
                }
                // weight(1f) takes whatever height the header leaves in the fixed 236 dp area and
                // scrolls, so five rows fit there as well as two.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Each row shows the value from the parameters passed in and writes back a
                    // copy with just its own field changed. The enabled flag also locks the
                    // sliders.
                    sliders.forEach { slider ->
                        ParameterSliderRow(stringResource(slider.label), slider.value(parameters), slider.range, thumbSlot(singletons.sliderThumb), enabled) { v ->
                            viewModel.updateParameter { slider.with(it, v) }
                        }
                    }
                }
            }
        }
        // The tabs write the same MutableState this panel reads. A tap recomposes the panel with
        // that feature's sliders, and the parameter values themselves stay untouched.
        BeautyFeatureTabs(feature)
    }
}

/** The feature tabs: each tab's icon over its label. */
@Composable
private fun BeautyFeatureTabs(selected: MutableState<BeautyFeature>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // allCases gives the order of the tabs. Only the selected tab is tinted PrimaryBlue, and
        // its icon and label share that tint.
        BeautyFeature.allCases().forEach { feature ->
            val tint = if (feature == selected.value) PrimaryBlue else Color.White.copy(alpha = 0.7f)
            Column(
                Modifier.clickable { selected.value = feature }.padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No content description here, because the label underneath already names the
                // feature.
                Icon(painterResource(feature.iconRes), contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
                Text(stringResource(feature.stringResId), color = tint, fontSize = 11.sp)
            }
        }
    }
}
