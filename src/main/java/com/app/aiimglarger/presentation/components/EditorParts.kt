package com.app.aiimglarger.presentation.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import com.app.aiimglarger.presentation.theme.SystemGray5Dark
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Parts that the editing screens (adjust, beauty) share: their loading and save rules, their
// sliders, their dialogs and what they show over their image.

/** Loads the image once per image: coming back from another screen keeps the edits made on it. */
@Composable
fun LoadOncePerImage(imageUri: Uri?, load: (Uri?) -> Unit) {
    // The URI is kept as its string so rememberSaveable can save it; a null URI is stored as
    // "null", so load(null) also runs only once.
    val loadedUri = rememberSaveable { mutableStateOf("") }
    LaunchedEffect(imageUri) {
        // When the effect restarts for the same image, for example on returning to the screen, the
        // saved string matches and load is skipped, so edits are not reset.
        if (loadedUri.value != imageUri.toString()) {
            loadedUri.value = imageUri.toString()
            load(imageUri)
        }
    }
}

/**
 * Hides the save toast after two seconds. A successful save (message strSaved) marks the preview
 * as saved: changes count as unsaved until the preview is another bitmap.
 */
@Composable
fun SaveToastTimer(
    showSaveToast: MutableState<Boolean>,
    saveToastMessage: String,
    strSaved: String,
    savedPreview: MutableState<Bitmap?>,
    preview: Bitmap?
) {
    // Keyed on the flag: setting it false early cancels the pending delay, while setting it true
    // again when it is already true does not restart the two-second timer.
    LaunchedEffect(showSaveToast.value) {
        if (showSaveToast.value) {
            // The preview is recorded when the toast appears. Only a message equal to strSaved
            // counts, so any other message leaves savedPreview unchanged.
            if (saveToastMessage == strSaved) savedPreview.value = preview
            delay(2000)
            showSaveToast.value = false
        }
    }
}

/** While an online job runs: its title, its progress and a hint to stay; taps go to consumeTaps. */
@Composable
fun OnlineProgressOverlay(title: String, progress: Float, consumeTaps: suspend PointerInputScope.() -> Unit) {
    // Full size and dimmed, so taps reach consumeTaps instead of the editor below. Keyed on Unit,
    // pointerInput keeps the first consumeTaps it is given until the overlay leaves composition.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit, consumeTaps),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(32.dp)) {
            Text(title, color = Color.White, fontSize = 17.sp)
            Spacer(Modifier.size(12.dp))
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = PrimaryBlue)
            // progress is a fraction: 0.456 shows "46%". A NaN progress makes roundToInt throw.
            Text("${(progress * 100).roundToInt()}%", color = Color.White, modifier = Modifier.padding(8.dp))
            Text(stringResource(R.string.label_processing_stay_hint), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        }
    }
}

/** While the image is saved: a spinner; taps go to consumeTaps. */
@Composable
fun SavingOverlay(consumeTaps: suspend PointerInputScope.() -> Unit) {
    // Same tap handling as the online overlay: keyed on Unit, the first consumeTaps passed stays
    // in use.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).pointerInput(Unit, consumeTaps),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Text(stringResource(R.string.label_saving), color = Color.White, modifier = Modifier.padding(8.dp))
        }
    }
}

/** An error over a shown image, at its top. */
@Composable
fun BoxScope.ErrorNote(message: String) {
    Text(
        message,
        color = Color.White,
        modifier = Modifier.align(Alignment.TopCenter).padding(12.dp)
            .background(Color(0xCC3A3A3C), RoundedCornerShape(8.dp)).padding(8.dp)
    )
}

/** The save result, at the bottom. */
@Composable
fun BoxScope.SaveToast(message: String) {
    Text(
        message,
        color = Color.White,
        modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)
            .background(Color(0xE62C2C2E), RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

/**
 * This is a getter rather than a stored value because SliderDefaults.colors is composable and can
 * only be called during composition.
 */
val EditorSliderColors
    @Composable get() = SliderDefaults.colors(
        activeTrackColor = PrimaryBlue,
        inactiveTrackColor = Color.White.copy(alpha = 0.2f)
    )

/** One parameter's slider: its label (also the slider's description), the slider and its value. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParameterSliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    thumb: @Composable (SliderState) -> Unit,
    enabled: Boolean = true,
    onValueChange: (Float) -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 110dp label width lines up the sliders of every row.
        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.width(110.dp))
        // The contentDescription gives screen readers the label, because the Text beside the
        // slider is a separate node.
        Slider(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            valueRange = range,
            colors = EditorSliderColors,
            thumb = thumb,
            modifier = Modifier.weight(1f).semantics { contentDescription = label }
        )
        // The value is shown times 100 and rounded: 0.25 shows "25" and -0.5 shows "-50". The
        // fixed 36dp width keeps the slider the same length whatever the number.
        Text(
            "${(value * 100).roundToInt()}",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp,
            modifier = Modifier.width(36.dp).padding(start = 6.dp)
        )
    }
}

/** A dark dialog while visible is true: dismissing it or its dismiss button closes it. */
@Composable
fun EditorDialog(
    visible: MutableState<Boolean>,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    confirmButton: @Composable () -> Unit
) {
    // Returning early takes the dialog out of composition while hidden. Only dismissing and the
    // dismiss button clear the flag; confirmButton does not clear it here.
    if (!visible.value) return
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = title,
        text = text,
        confirmButton = confirmButton,
        dismissButton = { TextButton(onClick = { visible.value = false }, content = dismissLabel) },
        containerColor = SystemGray5Dark
    )
}
