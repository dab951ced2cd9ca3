/*
 * Builds the image adjust screen in Compose. ImageAdjustViewModel owns the image, the parameters,
 * the preview and the processing state. The screen collects those flows, draws the preview with
 * its spinners and overlays, and sends every edit back to the view model. The bottom panel is
 * composed through ImageAdjustScreenContent, which picks the open feature's controls above the
 * feature tabs. Fixed slot contents come from the lambda_N members of
 * ComposableSingletonsImageAdjustScreenKt, handed through slot, rowSlot and thumbSlot. The
 * leave-online, discard and reset dialogs hang off local flags; the no-credits dialog hangs off
 * view-model state.
 */
package com.app.aiimglarger.presentation.adjust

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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambda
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.AdjustCategory
import com.app.aiimglarger.data.model.AdjustFeature
import com.app.aiimglarger.data.model.FilterCategory
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.components.EditorDialog
import com.app.aiimglarger.presentation.components.EditorSliderColors
import com.app.aiimglarger.presentation.components.ErrorNote
import com.app.aiimglarger.presentation.components.LoadOncePerImage
import com.app.aiimglarger.presentation.components.NoCreditsAlertDialog
import com.app.aiimglarger.presentation.components.OnlineProgressOverlay
import com.app.aiimglarger.presentation.components.ParameterSliderRow
import com.app.aiimglarger.presentation.components.SaveToast
import com.app.aiimglarger.presentation.components.SaveToastTimer
import com.app.aiimglarger.presentation.components.SavingOverlay
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A cast without Kotlin's function-arity check: a ComposableLambda implements every FunctionN
 * but that check counts it as a Function2, so a cast to a three-argument function type fails.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.unchecked(): T = this as T

/**
 * A three-argument block for composableLambdaInstance over a row or slider content lambda. The
 * instance calls its block as a three-argument function, which a composable lambda that the
 * compiler has already wrapped in an instance of its own does not pass as; this plain lambda hands
 * the call on to it.
 */
internal fun <P> block3(content: Any): (P, Composer, Int) -> Unit =
    { p, composer, changed -> content.unchecked<(P, Composer, Int) -> Unit>()(p, composer, changed) }

/**
 * A getter for the object that holds the lambda_N contents used as slots below.
 */
private val singletons get() = ComposableSingletonsImageAdjustScreenKt

/**
 * Treats a function of composer and change mask as a composable lambda with no parameters, which
 * is the form it is called in.
 */
@Suppress("UNCHECKED_CAST")
private fun slot(lambda: Function2<Composer, Int, Unit>) = lambda as (@Composable () -> Unit)

/** A row slot that runs the singleton with the current composer (no cast to a composable type). */
internal fun rowSlot(lambda: Function3<RowScope, Composer, Int, Unit>): @Composable RowScope.() -> Unit =
    { lambda(this, currentComposer, 0) }

/**
 * Same as rowSlot, but for a slider thumb: the slider's state is passed through with the current
 * composer.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun thumbSlot(lambda: Function3<SliderState, Composer, Int, Unit>): @Composable (SliderState) -> Unit =
    { state -> lambda(state, currentComposer, 0) }

/**
 * Adjusts one image: the picked image is loaded from imageUri and shown as the live preview; the
 * bottom panel holds the feature tabs (Magic, presets, LUTs, light, colour, detail). Holding a
 * finger on the image shows the original. Leaving asks first while changes are unsaved or an
 * online job runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageAdjustScreen(
    imageUri: Uri?,
    onBack: () -> Unit,
    onCropClick: () -> Unit = {},
    onNavigateToPurchase: () -> Unit = {},
    initialFeature: AdjustFeature = AdjustFeature.MAGIC_SHARP,
    viewModel: ImageAdjustViewModel = hiltViewModel()
) {
    // This is null when the context is not an Activity, and then the rewarded ad cannot be shown.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // These four stay State objects rather than delegates because they are handed to the top bar
    // as they are.
    val state = viewModel.state.collectAsState()
    val parameters = viewModel.parameters.collectAsState()
    val previewImage = viewModel.previewImage.collectAsState()
    val isAdjusting = viewModel.isAdjusting.collectAsState()
    val compareImage by viewModel.compareOriginalImage.collectAsState()
    val showCompare by viewModel.showCompare.collectAsState()
    val modelType by viewModel.modelType.collectAsState()
    val progress by viewModel.processingProgress.collectAsState()
    val selectedLUT by viewModel.selectedLUT.collectAsState()
    val showNoCreditsDialog by viewModel.showNoCreditsDialog.collectAsState()
    val isAdAvailable by viewModel.isAdAvailable.collectAsState()
    val isAdLoading by viewModel.isAdLoading.collectAsState()

    // Saveable, so the open tab survives recreation. initialFeature counts only the first time.
    val feature = rememberSaveable { mutableStateOf(initialFeature) }
    // Dialog, saving and toast flags live only in this composition and are lost on recreation.
    val showResetAlert = remember { mutableStateOf(false) }
    val showLeaveOnlineDialog = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val saveToastMessage = remember { mutableStateOf("") }
    val showSaveToast = remember { mutableStateOf(false) }
    // The preview that was last saved: changes count as unsaved until the preview is that bitmap.
    val savedPreview = remember { mutableStateOf<Bitmap?>(null) }
    // Resolved here, during composition, and passed on as plain strings.
    val strSaved = stringResource(R.string.label_image_saved_to_photos)
    val strSaveFailed = stringResource(R.string.error_save_failed)

    // Only an online job gets the full overlay and the leave warning; local processing gets just
    // the small spinner.
    val isOnlineProcessing = state.value is ImageAdjustState.Processing && modelType == ModelType.ONLINE
    // Compares identity, not equality: each new preview is a new object, so any edit after a save
    // counts as unsaved again. With no adjustments and no LUT, nothing counts as unsaved.
    val hasUnsavedChanges = (parameters.value.hasAnyAdjustments() || selectedLUT != null) &&
        previewImage.value !== savedPreview.value

    // Hands imageUri to viewModel.loadImage through LoadOncePerImage.
    LoadOncePerImage(imageUri) { viewModel.loadImage(it) }
    // Keyed on Unit, so the ad preload starts once, when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.preloadRewardedAd() }
    SaveToastTimer(showSaveToast, saveToastMessage.value, strSaved, savedPreview, previewImage.value)

    // The order matters: a running online job warns first, then unsaved changes ask to discard,
    // and otherwise the screen closes at once.
    val handleBackPressed: () -> Unit = {
        when {
            isOnlineProcessing -> showLeaveOnlineDialog.value = true
            hasUnsavedChanges -> showDiscardDialog.value = true
            else -> onBack()
        }
    }
    // System back takes the same path as the top-bar back button.
    BackHandler(onBack = handleBackPressed)

    // The top bar gets the state holders and the save strings. The bottom bar composes the panel
    // with an explicit composer. Both setParameters arguments replace the parameters wholesale,
    // ignoring the value the updater receives. fraction 1 gives the panel full width, and the
    // trailing zeros fill the masks.
    Scaffold(
        topBar = {
            ImageAdjustTopBar(
                handleBackPressed, isOnlineProcessing, onCropClick, parameters, showResetAlert,
                previewImage, state, isSaving, isAdjusting, viewModel, strSaved, strSaveFailed,
                saveToastMessage, showSaveToast
            )()
        },
        bottomBar = {
            val setParameters: (ImageAdjustParameters) -> Unit = { changed -> viewModel.updateParameter { changed } }
            ImageAdjustScreenContentLambda(
                feature.value, parameters.value, setParameters,
                { categoryOf(feature.value)?.let { viewModel.resetCategory(it) } },
                { selected ->
                    feature.value = selected
                    // Magic has no category, so selecting it only switches the tab.
                    categoryOf(selected)?.let { viewModel.selectCategory(it) }
                },
                setParameters,
                scope, Modifier, viewModel, 1f, stringResource(feature.value.stringResId),
                0, 0, 0, 0
            )(currentComposer, 0)
        },
        containerColor = Color(0xFF121212)
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .pointerInput(Unit) { HoldToCompareGesture(viewModel).invoke(this) },
            contentAlignment = Alignment.Center
        ) {
            // While the finger is held down, the original replaces the preview.
            val shown = if (showCompare) compareImage else previewImage.value
            val current = state.value
            when {
                // A recycled bitmap can no longer be drawn, so that case falls through to the
                // error text or the spinner.
                shown != null && !shown.isRecycled -> Image(
                    bitmap = shown.asImageBitmap(),
                    contentDescription = stringResource(if (showCompare) R.string.cd_compare else R.string.cd_preview),
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    contentScale = ContentScale.Fit
                )
                current is ImageAdjustState.Error -> Text(current.message, color = Color.White, modifier = Modifier.padding(24.dp))
                else -> CircularProgressIndicator(color = PrimaryBlue)
            }
            // When an image is on screen, the error shows as a note over it rather than in its
            // place.
            if (current is ImageAdjustState.Error && shown != null) ErrorNote(current.message)
            // The badge shows only while not comparing and while some adjustment or LUT is active.
            if (!showCompare && shown != null && (parameters.value.hasAnyAdjustments() || selectedLUT != null)) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(20.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(8.dp)
                ) { slot(singletons.lambda_4)() }
            }
            // The small corner spinner covers live adjusting, or a local job that already has an
            // image; online work uses the overlay instead.
            if (isAdjusting.value || (current is ImageAdjustState.Processing && !isOnlineProcessing && shown != null)) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopEnd).padding(20.dp).size(20.dp),
                    color = Color.White, strokeWidth = 2.dp
                )
            }
            // The overlay shows the shared progress value with its own pointer handler.
            if (isOnlineProcessing) {
                OnlineProgressOverlay(stringResource(R.string.label_processing_with_ai), progress) {
                    OnlineOverlayPointerInput().invoke(this)
                }
            }
            // The saving overlay stays for as long as isSaving is set.
            if (isSaving.value) SavingOverlay { SavingOverlayPointerInput().invoke(this) }
            if (showSaveToast.value) SaveToast(saveToastMessage.value)
        }
    }

    // Shown when leaving during an online job; the confirm action comes from
    // LeaveOnlineConfirmButton.
    EditorDialog(showLeaveOnlineDialog, slot(singletons.lambda_7), slot(singletons.lambda_8), rowSlot(singletons.lambda_6)) {
        LeaveOnlineConfirmButton(viewModel, onBack, showLeaveOnlineDialog)()
    }
    // Discard confirmation: closes the dialog first, then leaves without saving.
    EditorDialog(showDiscardDialog, slot(singletons.lambda_11), slot(singletons.lambda_12), rowSlot(singletons.lambda_10)) {
        TextButton(onClick = {
            showDiscardDialog.value = false
            onBack()
        }, content = rowSlot(singletons.lambda_9))
    }
    // Reset confirmation: closes the dialog, then clears every edit through resetAll.
    EditorDialog(showResetAlert, slot(singletons.lambda_15), slot(singletons.lambda_16), rowSlot(singletons.lambda_14)) {
        TextButton(onClick = {
            showResetAlert.value = false
            viewModel.resetAll()
        }, content = rowSlot(singletons.lambda_13))
    }
    // Opened only by the view model's flag. Upgrade and dismiss close it at once, and watching the
    // ad closes it only once the reward arrives.
    if (showNoCreditsDialog) {
        NoCreditsAlertDialog(
            isAdAvailable = isAdAvailable,
            isAdLoading = isAdLoading,
            onWatchAd = {
                activity?.let { viewModel.showRewardedAd(it, onRewarded = { viewModel.setShowNoCreditsDialog(false) }) }
            },
            onUpgrade = {
                viewModel.setShowNoCreditsDialog(false)
                onNavigateToPurchase()
            },
            onDismiss = { viewModel.setShowNoCreditsDialog(false) }
        )
    }
}

/** The adjust category a feature tab edits; Magic edits none. */
private fun categoryOf(feature: AdjustFeature): AdjustCategory? = when (feature) {
    // Magic maps to null, so the reset and select calls skip it.
    AdjustFeature.MAGIC_SHARP -> null
    AdjustFeature.PRESET -> AdjustCategory.PRESET
    AdjustFeature.LUT -> AdjustCategory.LUT
    AdjustFeature.LIGHT -> AdjustCategory.LIGHT
    AdjustFeature.COLOR -> AdjustCategory.COLOR
    AdjustFeature.DETAIL -> AdjustCategory.DETAIL
}

/**
 * Entry of the bottom panel for ImageAdjustScreenContentLambda, which calls it with an explicit
 * composer: the open feature's panel above the feature tabs. onDismiss resets the open category.
 * Sliders hand every value to onParametersChanged (the view model debounces it), so onApply is
 * not read, nor are the trailing ints, the compiled call's change and default masks.
 */
@Suppress("UNUSED_PARAMETER")
internal fun ImageAdjustScreenContent(
    feature: AdjustFeature,
    parameters: ImageAdjustParameters,
    onParametersChanged: (ImageAdjustParameters) -> Unit,
    onDismiss: () -> Unit,
    onSelect: (AdjustFeature) -> Unit,
    onApply: (ImageAdjustParameters) -> Unit,
    scope: CoroutineScope,
    modifier: Modifier,
    viewModel: ImageAdjustViewModel,
    fraction: Float,
    title: String,
    start: Int,
    end: Int,
    rowIndex: Int,
    flags: Int,
    composer: Composer,
    changed: Int
) {
    // Gets this key's remembered composable lambda from the given composer and runs the panel
    // inside it.
    composableLambda(composer, 0x3b5e07a1, true, @Composable {
        // Dark panel background, padded above the navigation bar.
        Column(modifier.fillMaxWidth().background(Color(0xFF1C1C1E)).navigationBarsPadding()) {
          // One height for every feature, so the image area keeps its size between tabs.
          Column(Modifier.fillMaxWidth().height(236.dp)) {
            // Only the three slider tabs get this header row, with the feature title and a reset
            // control.
            if (feature == AdjustFeature.LIGHT || feature == AdjustFeature.COLOR || feature == AdjustFeature.DETAIL) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Tapping calls onDismiss, which resets the open feature's category.
                    Row(
                        Modifier.clickable(onClick = onDismiss).padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) { slot(singletons.lambda_17)() }
                }
            }
            // fraction sets the panel's share of the width.
            AdjustFeatureControlPanel(feature, parameters, onParametersChanged, scope, viewModel, fraction)
          }
            // The tabs sit below the fixed-height area, so their position never changes.
            AdjustFeatureTabs(feature, onSelect)
        }
        // The force bit runs the block with the values captured now, as a restart would.
    }).invoke(composer, changed or 1)
}

/** One slider of the light, colour or detail panels: its label and its field. */
private class ParameterSlider(
    @StringRes val label: Int,
    val value: (ImageAdjustParameters) -> Float,
    val with: (ImageAdjustParameters, Float) -> ImageAdjustParameters
)

/**
 * Each list is in display order. Each entry pairs a field reader with a copy that changes only
 * that field; other features get no sliders.
 */
private fun slidersFor(feature: AdjustFeature): List<ParameterSlider> = when (feature) {
    AdjustFeature.LIGHT -> listOf(
        ParameterSlider(R.string.slider_exposure, { it.exposure }) { p, v -> p.copy(exposure = v) },
        ParameterSlider(R.string.slider_contrast, { it.contrast }) { p, v -> p.copy(contrast = v) },
        ParameterSlider(R.string.slider_highlights, { it.highlights }) { p, v -> p.copy(highlights = v) },
        ParameterSlider(R.string.slider_shadows, { it.shadows }) { p, v -> p.copy(shadows = v) },
        ParameterSlider(R.string.slider_whites, { it.whites }) { p, v -> p.copy(whites = v) },
        ParameterSlider(R.string.slider_blacks, { it.blacks }) { p, v -> p.copy(blacks = v) }
    )
    AdjustFeature.COLOR -> listOf(
        ParameterSlider(R.string.slider_temperature, { it.temperature }) { p, v -> p.copy(temperature = v) },
        ParameterSlider(R.string.slider_tint, { it.tint }) { p, v -> p.copy(tint = v) },
        ParameterSlider(R.string.slider_saturation, { it.saturation }) { p, v -> p.copy(saturation = v) },
        ParameterSlider(R.string.slider_vibrance, { it.vibrance }) { p, v -> p.copy(vibrance = v) },
        ParameterSlider(R.string.slider_hue, { it.hueShift }) { p, v -> p.copy(hueShift = v) }
    )
    AdjustFeature.DETAIL -> listOf(
        ParameterSlider(R.string.slider_sharpen, { it.sharpen }) { p, v -> p.copy(sharpen = v) },
        ParameterSlider(R.string.slider_clarity, { it.clarity }) { p, v -> p.copy(clarity = v) },
        ParameterSlider(R.string.slider_noise_reduction, { it.noiseReduction }) { p, v -> p.copy(noiseReduction = v) },
        ParameterSlider(R.string.slider_dehaze, { it.dehaze }) { p, v -> p.copy(dehaze = v) },
        ParameterSlider(R.string.slider_fade, { it.fade }) { p, v -> p.copy(fade = v) },
        ParameterSlider(R.string.slider_vignette, { it.vignette }) { p, v -> p.copy(vignette = v) }
    )
    else -> emptyList()
}

/**
 * The open feature's controls: Magic's upload button, preset categories and tiles, LUT tiles (each
 * with its intensity slider once the chosen tile is tapped again), or the parameter sliders.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdjustFeatureControlPanel(
    feature: AdjustFeature,
    parameters: ImageAdjustParameters,
    onParametersChanged: (ImageAdjustParameters) -> Unit,
    scope: CoroutineScope,
    viewModel: ImageAdjustViewModel,
    fraction: Float
) {
    // Read to disable Magic during any processing, and passed to every thumbnail.
    val processingState = viewModel.state.collectAsState()
    // Passed to each preset and LUT thumbnail item.
    val thumbnailVersion by viewModel.thumbnailVersion.collectAsState()
    Column(Modifier.fillMaxWidth(fraction).fillMaxHeight().padding(vertical = 8.dp), verticalArrangement = Arrangement.Center) {
        when (feature) {
            AdjustFeature.MAGIC_SHARP -> Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.label_magic_sharp_desc), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                Spacer(Modifier.size(16.dp))
                // Disabled during any Processing, local or online, so a second job cannot start
                // from here. It is launched in the screen's scope, which is cancelled when the
                // screen leaves composition.
                Button(
                    onClick = { scope.launch { StartMagicSharpening(viewModel)(this) } },
                    enabled = processingState.value !is ImageAdjustState.Processing,
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.btn_upload_magic_sharpening)) }
            }
            AdjustFeature.PRESET -> {
                // Read once while the preset tab stays open; the list is re-read on returning to
                // the tab.
                val categories = remember { viewModel.getAvailablePresetCategories() }
                val selectedCategoryState = viewModel.selectedPresetCategory.collectAsState()
                val selectedPreset = viewModel.selectedPreset.collectAsState()
                val showIntensity by viewModel.showPresetIntensity.collectAsState()
                val intensity by viewModel.currentPresetIntensity.collectAsState()
                // Recomputed only when the category changes; ALL lists every preset.
                val presets = remember(selectedCategoryState.value) {
                    val category = selectedCategoryState.value
                    if (category == FilterCategory.ALL) viewModel.getAllPresets() else viewModel.getPresetsByCategory(category.rawValue)
                }
                // The slider appears only once the view model flags it and a preset is chosen.
                if (showIntensity && selectedPreset.value != null) {
                    IntensitySlider(intensity) { viewModel.updatePresetIntensity(it) }
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    // Each category item gets the whole list and its own index.
                    items(categories.size) { index ->
                        PresetCategoryItem(categories, selectedCategoryState, viewModel)(this, index)
                    }
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    // Keyed by preset id, so item state follows a preset when the list changes.
                    items(presets.size, key = { presets[it].id }) { index ->
                        PresetThumbnailItem(
                            presets, thumbnailVersion, selectedPreset, viewModel, processingState
                        ) { viewModel.applyPreset(it) }(this, index)
                    }
                }
            }
            AdjustFeature.LUT -> {
                // The LUT list is read once while this tab stays open.
                val luts = remember { viewModel.getAllLUTs() }
                val selectedLut = viewModel.selectedLUT.collectAsState()
                val showIntensity by viewModel.showLUTIntensity.collectAsState()
                val intensity by viewModel.currentLUTIntensity.collectAsState()
                // The hint shows until the view model flags intensity for a chosen LUT; the slider
                // then takes its place.
                if (showIntensity && selectedLut.value != null) {
                    IntensitySlider(intensity) { viewModel.updateLUTIntensity(it) }
                } else {
                    Text(
                        stringResource(R.string.label_select_lut_filter),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                    )
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    // Keyed by LUT id, so item state follows a LUT.
                    items(luts.size, key = { luts[it].id }) { index ->
                        LutThumbnailItem(
                            luts, thumbnailVersion, { viewModel.applyLUT(it) }, selectedLut, viewModel, processingState
                        )(this, index)
                    }
                }
            }
            else -> Column(Modifier.fillMaxHeight().verticalScroll(rememberScrollState())) {
                // The range -1..1 matches the processor's offsets. Dragging exposure to 0.3 sends
                // parameters.copy(exposure = 0.3f) through onParametersChanged.
                slidersFor(feature).forEach { slider ->
                    ParameterSliderRow(stringResource(slider.label), slider.value(parameters), -1f..1f, thumbSlot(singletons.lambda_18)) {
                        onParametersChanged(slider.with(parameters, it))
                    }
                }
            }
        }
    }
}

/** The intensity slider of the chosen preset or LUT, 0 to 100 %. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun IntensitySlider(intensity: Float, onChange: (Float) -> Unit) {
    // The same label serves as the visible text and as the slider's accessibility description.
    val label = stringResource(R.string.label_intensity)
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.width(80.dp))
        Slider(
            value = intensity,
            onValueChange = onChange,
            valueRange = 0f..1f,
            colors = EditorSliderColors,
            thumb = thumbSlot(singletons.lambda_19),
            modifier = Modifier.weight(1f).semantics { contentDescription = label }
        )
        // Example: 0.755 shows as 76 %, because 75.5 rounds half up.
        Text("${(intensity * 100).roundToInt()}%", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.width(44.dp).padding(start = 6.dp))
    }
}

/** The feature tabs: each tab's icon (named by the feature) over its label. */
@Composable
private fun AdjustFeatureTabs(selected: AdjustFeature, onSelect: (AdjustFeature) -> Unit) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Tabs come in getAll's order, and the selected one is tinted blue.
        AdjustFeature.getAll().forEach { feature ->
            val tint = if (feature == selected) PrimaryBlue else Color.White.copy(alpha = 0.7f)
            // The drawable is looked up by name at run time. '-' becomes '_' because resource
            // names cannot contain hyphens, so "a-b" finds drawable a_b. The result is remembered
            // per feature, so the lookup is not repeated on recomposition.
            val icon = remember(feature) {
                context.resources.getIdentifier(feature.icon.replace('-', '_'), "drawable", context.packageName)
            }
            Column(
                Modifier.clickable { onSelect(feature) }.padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // getIdentifier returns 0 for an unknown name, and the tab then shows only its
                // label.
                if (icon != 0) Icon(painterResource(icon), contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
                Text(stringResource(feature.stringResId), color = tint, fontSize = 11.sp)
            }
        }
    }
}
