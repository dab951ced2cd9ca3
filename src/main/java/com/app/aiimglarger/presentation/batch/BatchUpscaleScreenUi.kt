/*
 * Drives the batch enlarge screen: a Scaffold with a list holding a warning banner and one
 * BatchImageCard per BatchImageItem, plus a bottom row whose buttons depend on whether processing
 * is running. The view model's StateFlows are collected here and read during composition.
 * Remembered local flags open five AlertDialogs, and every button ends in a view model call or a
 * navigation callback. Error events become long toasts, an ON_STOP lifecycle event cancels running
 * work, and the incoming URI list is loaded once, guarded by a saveable flag. Each card decodes
 * its own downsampled thumbnail on the IO dispatcher.
 */
package com.app.aiimglarger.presentation.batch

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus
import com.app.aiimglarger.presentation.theme.MainColorGreen
import com.app.aiimglarger.presentation.theme.PrimaryColor
import com.app.aiimglarger.presentation.theme.SurfaceDark
import com.app.aiimglarger.presentation.theme.SystemGray5Dark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val singletons get() = `ComposableSingletons$BatchUpscaleScreenKt`

/**
 * Enlarges up to ten picked images one by one on the device, each with its own scale. Starting
 * needs Pro (a purchase or review access); without it the Pro dialog leads to the purchase screen.
 * Leaving while processing asks to cancel; leaving with unsaved results asks before they are lost.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchUpscaleScreen(
    imageUris: List<Uri>,
    onBack: () -> Unit,
    onPickImages: ((List<Uri>) -> Unit) -> Unit,
    onNavigateToPurchase: () -> Unit,
    viewModel: BatchUpscaleViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The first five flows are kept as State objects and read through .value; each site that reads
    // one takes part in recomposition when it changes.
    val imageItems = viewModel.imageItems.collectAsState()
    val isProcessing = viewModel.isProcessing.collectAsState()
    val currentIndex = viewModel.currentIndex.collectAsState()
    val currentProgress = viewModel.currentProgress.collectAsState()
    val currentStage = viewModel.currentStage.collectAsState()
    // These three are unwrapped with by, so each read in this function returns the latest
    // collected value directly.
    val isStopping by viewModel.isStopping.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()
    val canUseBatchUpscale by viewModel.canUseBatchUpscale.collectAsState()

    // The banner starts visible. Like the dialog flags below, it uses plain remember, so it
    // returns to its initial value if the activity is recreated, unlike initialLoadDone.
    val showWarning = remember { mutableStateOf(true) }
    val showProAlert = remember { mutableStateOf(false) }
    val showAddMoreDialog = remember { mutableStateOf(false) }
    var showCancelDialog by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    var showClearAllDialog by remember { mutableStateOf(false) }
    // Saved with the back stack entry, so coming back from the purchase screen does not load the
    // picked images again over the current batch.
    var initialLoadDone by rememberSaveable(imageUris) { mutableStateOf(false) }

    // Short toasts are used for save results. Remembering per context keeps one lambda instance
    // across recompositions.
    val showShortToast: (String) -> Unit = remember(context) {
        { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
    // Long toasts are used for the view model's error events.
    val showStatusToast: (String) -> Unit = remember(context) {
        { message -> Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }
    // These strings are resolved during composition because stringResource is composable, while
    // the callbacks that show them run later, outside composition.
    val processingToastMessage = stringResource(R.string.toast_processing_images)
    val savedToAlbumMessage = stringResource(R.string.toast_saved_to_album)
    val saveFailedMessage = stringResource(R.string.toast_failed_to_save)

    // Messages are emitted on the processing thread; toasts are shown on the main thread.
    // Main.immediate subscribes before loadImages below can emit (errorEvent keeps no replay).
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection starts once when the screen enters composition and is
        // cancelled when it leaves.
        withContext(Dispatchers.Main.immediate) { viewModel.errorEvent.collect(StatusToastCollector(showStatusToast)) }
    }
    // The effect runs again whenever imageUris changes. Because initialLoadDone is also keyed on
    // imageUris, a new list resets the flag and is loaded, while returning with the same list does
    // nothing. An empty list loads nothing and leaves the flag false.
    LaunchedEffect(imageUris) {
        if (!initialLoadDone && imageUris.isNotEmpty()) {
            viewModel.loadImages(imageUris)
            // The flag is set after loadImages returns, so a restart of the effect before then
            // loads the list again.
            initialLoadDone = true
        }
    }
    // Processing stops when the screen goes to the background.
    DisposableEffect(lifecycleOwner) {
        // Only ON_STOP while processing is running triggers the call; every other event is
        // ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && viewModel.isProcessing.value) viewModel.cancelForBackground()
        }
        // The observer is registered for as long as this effect lives; a new lifecycleOwner
        // disposes this one and registers again.
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of the effect, this object serves as the dispose handler, run
        // when lifecycleOwner changes or the screen leaves composition.
        RemoveLifecycleObserver(lifecycleOwner, observer)
    }

    // This is a snapshot of the list for this composition; the callbacks below capture it and see
    // the next list only after recomposition.
    val items = imageItems.value
    // Example: one COMPLETED item that is not yet saved makes this true, so going back asks before
    // discarding.
    val hasUnsavedResults = items.any { it.status == BatchStatus.COMPLETED && !it.isSaved }
    // The order matters: a running batch always shows the cancel dialog first, even when unsaved
    // results also exist.
    val handleBack: () -> Unit = {
        when {
            isProcessing.value -> showCancelDialog = true
            hasUnsavedResults -> showDiscardDialog = true
            else -> onBack()
        }
    }
    // The system back gesture goes through the same checks as the navigation icon.
    BackHandler(onBack = handleBack)

    // New picks are added to the batch; once results exist, adding asks to replace the batch.
    val onEdit: () -> Unit = {
        if (items.any { it.status == BatchStatus.COMPLETED }) showAddMoreDialog.value = true
        else onPickImages { selectedUris -> viewModel.addImages(selectedUris) }
    }
    // Without batch access, Start only opens the Pro dialog and starts nothing.
    val onStart: () -> Unit = {
        if (canUseBatchUpscale) viewModel.startBatchProcessing() else showProAlert.value = true
    }
    // Only the failure count is used. For example, three saved and one failed shows the failure
    // toast; zero failures shows the all-saved toast.
    val onSaveAll: () -> Unit = {
        viewModel.saveAllCompleted { _, failedCount ->
            showShortToast(context.getString(if (failedCount == 0) R.string.toast_all_images_saved else R.string.toast_batch_download_failed))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_batch_upscale)) },
                navigationIcon = { IconButton(onClick = handleBack, content = singletons.lambda_1) },
                actions = {
                    if (items.isNotEmpty() && !isProcessing.value) {
                        // Clear-all appears only when the list has items and no batch is running,
                        // so processing items cannot be cleared from the top bar.
                        TextButton(onClick = { showClearAllDialog = true }, content = singletons.lambda_2)
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The empty state fills the remaining height and offers the first pick.
            if (items.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().weight(1f).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.label_no_images), style = MaterialTheme.typography.titleMedium, color = Color.White)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.label_no_images_desc), color = Color.White.copy(alpha = 0.6f))
                    Spacer(Modifier.height(16.dp))
                    // Picking here calls loadImages, whereas the bottom Edit button calls
                    // addImages to append to an existing batch.
                    Button(onClick = { onPickImages { selectedUris -> viewModel.loadImages(selectedUris) } }) {
                        Text(stringResource(R.string.btn_add_images))
                    }
                }
            } else {
                // The outer Column's scope is kept so the banner, placed inside a lazy item, can
                // still use ColumnScope members.
                val columnScope = this
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The banner item gets the shared flags and the list as State objects, not as
                    // snapshots.
                    item { WarningBannerItem(columnScope, showWarning, isProcessing, imageItems)(this) }
                    // Rows are keyed by each item's id, so a card keeps its remembered state, such
                    // as its thumbnail, when other items are removed.
                    items(
                        count = items.size,
                        key = BatchItemKey({ (it as BatchImageItem).id }, items),
                        contentType = BatchItemContentType(
                            BatchItemNoContentType, items
                        )
                    ) { index ->
                        BatchItemContent(
                            items, imageItems, isProcessing, currentIndex, currentProgress, currentStage, viewModel,
                            showShortToast, processingToastMessage, savedToAlbumMessage, saveFailedMessage
                        ).invoke(this, index, currentComposer, 0)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // While processing, the row shows progress and a cancel button; otherwise it
                    // shows Edit, Save and Start as they apply.
                    if (isProcessing.value) {
                        Text(
                            if (isStopping) stringResource(R.string.batch_stopping_task)
                            else stringResource(R.string.batch_processing_progress, currentIndex.value + 1, items.size),
                            Modifier.weight(1f),
                            color = Color.White
                        )
                        // Cancel is disabled once stopping has begun, so a second cancel cannot be
                        // requested.
                        OutlinedButton(onClick = { showCancelDialog = true }, enabled = !isStopping) { singletons.lambda_19() }
                    } else {
                        // Edit and the other buttons in this branch are disabled while a save is
                        // running.
                        OutlinedButton(onClick = onEdit, enabled = !isSaving) { singletons.lambda_20() }
                        // Save and Start can both appear. For example, two completed items and one
                        // failed item show both, and Start is then still offered for the failed
                        // item.
                        if (items.any { it.status == BatchStatus.COMPLETED }) {
                            OutlinedButton(onClick = onSaveAll, enabled = !isSaving, modifier = Modifier.weight(1f)) {
                                Text(stringResource(if (isSaving) R.string.toast_saving_images else R.string.label_save_to_album))
                            }
                        }
                        // Start appears while any item is in a state other than COMPLETED,
                        // including FAILED and CANCELLED.
                        if (items.any { it.status != BatchStatus.COMPLETED }) {
                            Button(onClick = onStart, enabled = !isSaving, modifier = Modifier.weight(1f)) {
                                Text(stringResource(R.string.btn_start_processing))
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears the batch and then hides the dialog; dismissing only hides it.
    if (showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false },
            title = { Text(stringResource(R.string.dialog_title_delete_all)) },
            text = { Text(stringResource(R.string.dialog_msg_delete_all_batch)) },
            confirmButton = { TextButton(onClick = { viewModel.clearAll(); showClearAllDialog = false }, content = singletons.lambda_3) },
            dismissButton = { TextButton(onClick = { showClearAllDialog = false }, content = singletons.lambda_15) }
        )
    }
    // Confirming asks the view model to cancel. The bottom row keeps showing progress until
    // isProcessing turns false.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = singletons.lambda_4,
            text = singletons.lambda_5,
            confirmButton = { TextButton(onClick = { viewModel.cancelProcessing(); showCancelDialog = false }, content = singletons.lambda_6) },
            dismissButton = { TextButton(onClick = { showCancelDialog = false }, content = singletons.lambda_7) }
        )
    }
    // The dialog is hidden and the batch cleared before navigating back, so unsaved results are
    // dropped on purpose.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            title = singletons.lambda_8,
            text = singletons.lambda_9,
            confirmButton = {
                TextButton(onClick = { showDiscardDialog = false; viewModel.clearAll(); onBack() }, content = singletons.lambda_10)
            },
            dismissButton = { TextButton(onClick = { showDiscardDialog = false }, content = singletons.lambda_11) }
        )
    }
    // This dialog opens only from Edit once results exist; its confirm button gets the pick
    // callback and this flag.
    if (showAddMoreDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddMoreDialog.value = false },
            title = singletons.lambda_12,
            text = singletons.lambda_13,
            confirmButton = { ReplaceAllButton(viewModel, onPickImages, showAddMoreDialog)() },
            dismissButton = { TextButton(onClick = { showAddMoreDialog.value = false }, content = singletons.lambda_15) }
        )
    }
    // This dialog opens only from Start without batch access; its confirm button gets the purchase
    // navigation and this flag.
    if (showProAlert.value) {
        AlertDialog(
            onDismissRequest = { showProAlert.value = false },
            title = singletons.lambda_16,
            text = singletons.lambda_17,
            confirmButton = { ProAlertUpgradeButton(onNavigateToPurchase, showProAlert)() },
            dismissButton = { TextButton(onClick = { showProAlert.value = false }, content = singletons.lambda_18) }
        )
    }
}

/**
 * One image of the batch: thumbnail, name, size before and after, the scale choice, status, the
 * delete button and, once enlarged, the save button. The card being processed shows live
 * progress and stage.
 */
@Composable
internal fun BatchImageCard(
    item: BatchImageItem,
    isProcessing: Boolean,
    currentIndex: Int,
    realIndex: Int,
    progress: Float,
    stage: String,
    onScaleChange: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit
) {
    val context = LocalContext.current
    // Only the card whose realIndex matches the running index is current, and only while
    // processing; otherwise every card has isCurrent false.
    val isCurrent = isProcessing && realIndex == currentIndex
    // The thumbnail starts as null and is decoded again only when the URI changes. Any exception
    // while decoding leaves it null.
    val thumbnail by produceState<ImageBitmap?>(null, item.originalImageUri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // Example: 4000x3000 gives 4000/256 = 15, which BitmapFactory rounds down to a
                // power of two (8), giving about 500x375. Images smaller than 256 on each side, or
                // with zero size, give 0, which is raised to 1.
                val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(item.originalSize.width, item.originalSize.height) / 256) }
                // If the resolver returns no stream, or decoding fails, the result is null; use
                // closes the stream either way.
                context.contentResolver.openInputStream(item.originalImageUri)?.use { BitmapFactory.decodeStream(it, null, options) }?.asImageBitmap()
            }.getOrNull()
        }
    }
    // Both sides feed the size text below.
    val (width, height) = item.originalSize
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceDark),
        border = if (isCurrent) BorderStroke(2.dp, PrimaryColor) else null
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The grey box stays as a placeholder while the thumbnail is null.
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(SystemGray5Dark)) {
                    thumbnail?.let { Image(it, contentDescription = item.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = Color.White, style = MaterialTheme.typography.titleSmall)
                    // Example: 1000x800 at scale 4 reads "1000x800 → 4000x3200".
                    Text("${width}x$height → ${width * item.scale}x${height * item.scale}", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
                    Text(
                        stringResource(
                            when (item.status) {
                                BatchStatus.PENDING -> R.string.status_waiting
                                BatchStatus.PROCESSING -> R.string.status_processing
                                BatchStatus.COMPLETED -> R.string.status_completed
                                BatchStatus.FAILED -> R.string.status_failed
                                BatchStatus.CANCELLED -> R.string.status_cancelled
                            }
                        ),
                        color = when (item.status) {
                            BatchStatus.COMPLETED -> MainColorGreen
                            BatchStatus.FAILED -> MaterialTheme.colorScheme.error
                            else -> Color.White.copy(alpha = 0.6f)
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_delete), tint = Color.White.copy(alpha = 0.6f))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only 2x and 4x are offered. The chips lock while any item is processing, and
                // stay locked for this item once it has completed.
                listOf(2, 4).forEach { scale ->
                    FilterChip(
                        selected = item.scale == scale,
                        onClick = { onScaleChange(scale) },
                        label = { Text("${scale}x") },
                        enabled = !isProcessing && item.status != BatchStatus.COMPLETED
                    )
                }
                Spacer(Modifier.weight(1f))
                // The save pill appears only for completed items and uses the whole padded row as
                // its click target.
                if (item.status == BatchStatus.COMPLETED) {
                    Row(
                        Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.12f))
                            .clickable(onClick = onSave).padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) { BatchImageSaveButtonContent(item)(this) }
                }
            }
            // The bar shows the shared progress value whenever this item is PROCESSING or is the
            // current card.
            if (item.status == BatchStatus.PROCESSING || isCurrent) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = PrimaryColor)
            }
            // The stage line depends only on the stage passed in, not on isCurrent or status.
            if (stage.isNotEmpty()) {
                Text(stage, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            }
            // An error message appears only for a failed item that has one.
            if (item.status == BatchStatus.FAILED && item.errorMessage != null) {
                Text(item.errorMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** The dismissible notice above the batch list. */
@Composable
internal fun WarningBanner(onDismiss: () -> Unit) {
    // Only the start has padding; at the end the IconButton's own size spaces the row.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0x33FFA43D)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so it has no content description; the text carries the message.
        Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFFFA43D), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // The weight gives the text all the width left after the icon and the close button.
        Text(stringResource(R.string.label_upscale_warning), Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.bodySmall)
        // The banner does not hide itself; hiding is left to onDismiss.
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_dismiss), tint = Color.White.copy(alpha = 0.7f))
        }
    }
}
