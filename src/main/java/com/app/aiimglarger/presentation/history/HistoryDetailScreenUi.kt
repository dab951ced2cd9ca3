/*
 * Shows one history record: its picture in a square frame, with a polling overlay while the job
 * runs. Once the status is SUCCESS and a result URL exists, it adds save, compare, copy-link and
 * share actions. Every piece of screen state comes from HistoryDetailViewModel flows collected
 * here; the screen only reads them and calls back into the view model. Save outcomes come back
 * through saveState and end as a toast or the no-credits dialog, each acknowledged with
 * clearSaveState. The comparison, error and credits dialogs are drawn outside the Scaffold and
 * appear whenever their state is set.
 */
package com.app.aiimglarger.presentation.history

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.presentation.enlarge.ImageCompareDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One record: its result (or its picture while the job runs, polled until it finishes), save to
 * the gallery, compare with the original, copy the result link and share it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryDetailScreen(
    onBack: () -> Unit,
    viewModel: HistoryDetailViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // parts that read it.
    val record by viewModel.record.collectAsState()
    val currentStatus by viewModel.currentStatus.collectAsState()
    val isPolling by viewModel.isPolling.collectAsState()
    val pollingProgress by viewModel.pollingProgress.collectAsState()
    val currentResultUrl by viewModel.currentResultUrl.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val saveState by viewModel.saveState.collectAsState()
    val compareBitmaps by viewModel.compareBitmaps.collectAsState()
    val compareRealSizes by viewModel.compareRealSizes.collectAsState()
    val isLoadingCompare by viewModel.isLoadingCompare.collectAsState()

    // The result once cached locally, else the record's own picture.
    val shownPath = record?.let { r -> r.localResultPath.takeIf { it.isNotBlank() } ?: r.originalPath.ifBlank { r.thumbnailPath } }
    // Decoded on the IO dispatcher at full size with no sampling, and redone only when shownPath
    // changes. It is null while loading, and when there is no record, the file is missing or
    // decoding fails. A blank localResultPath falls back to originalPath, and a blank originalPath
    // falls back to thumbnailPath.
    val shownImage by produceState<ImageBitmap?>(null, shownPath) {
        value = withContext(Dispatchers.IO) {
            shownPath?.takeIf { File(it).exists() }?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
        }
    }

    // Restarts only when saveState changes; each finished save shows one toast and is then
    // acknowledged through clearSaveState.
    LaunchedEffect(saveState) {
        // Saving and NoCredits fall through here; the save button and the dialog at the bottom
        // show them.
        when (saveState) {
            HistoryDetailViewModel.SaveState.Success -> {
                Toast.makeText(context, R.string.label_saved_to_photos, Toast.LENGTH_SHORT).show()
                viewModel.clearSaveState()
            }
            HistoryDetailViewModel.SaveState.Error -> {
                Toast.makeText(context, R.string.label_failed_save_image, Toast.LENGTH_SHORT).show()
                viewModel.clearSaveState()
            }
            else -> Unit
        }
    }

    Scaffold(
        containerColor = Color.Black,
        topBar = {
            CenterAlignedTopAppBar(
                title = `ComposableSingletons$HistoryDetailScreenKt`.lambda_6,
                navigationIcon = { HistoryDetailBackButton(onBack)() },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Black)
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Square dark frame; with no decoded image it stays empty apart from the polling
            // overlay.
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1C1C1E)),
                contentAlignment = Alignment.Center
            ) {
                shownImage?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                // Overlay drawn over the image while the view model polls the job status.
                if (isPolling) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Text(stringResource(R.string.label_checking_status), color = Color.White, fontSize = 14.sp)
                        // pollingProgress is shown as a whole percent, truncated: 0.456 shows as
                        // 45.
                        Text(stringResource(R.string.history_processing_progress, (pollingProgress * 100).toInt()), color = Color.White, fontSize = 14.sp)
                    }
                }
            }
            // With no record loaded yet, the title and status lines are skipped.
            record?.let { r ->
                Text(r.type.titleText, color = Color.White, fontSize = 17.sp)
                Text(stringResource(R.string.label_status) + ": " + currentStatus.displayText, color = Color(0xFF8E8E93), fontSize = 14.sp)
            }
            // Copied into a local val because a delegated property cannot be smart-cast; inside
            // the block below it is known to be non-null.
            val resultUrl = currentResultUrl
            // Actions appear only for a finished job with a result link; any other status or a
            // null URL hides all four.
            if (currentStatus == ProcessingStatus.SUCCESS && resultUrl != null) {
                // Disabled while a save runs, so a second tap cannot start another one from this
                // button.
                Button(
                    onClick = viewModel::saveImage,
                    enabled = saveState != HistoryDetailViewModel.SaveState.Saving,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(if (saveState == HistoryDetailViewModel.SaveState.Saving) R.string.label_saving else R.string.btn_save_to_photos))
                }
                // Hands the record's original path, the result URL and the local result path to
                // loadCompareImages, and is disabled while that load runs. The dialog below opens
                // once compareBitmaps becomes non-null.
                OutlinedButton(
                    onClick = { record?.let { viewModel.loadCompareImages(it.originalPath, resultUrl, it.localResultPath) } },
                    enabled = !isLoadingCompare,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (isLoadingCompare) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text(stringResource(R.string.cd_compare))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Copies the result URL as plain text to the clipboard under the label link.
                    OutlinedButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("link", resultUrl))
                        },
                        modifier = Modifier.weight(1f),
                        content = `ComposableSingletons$HistoryDetailScreenKt`.lambda_8
                    )
                    // Offers the result URL as plain text through the system chooser, with no
                    // chooser title.
                    OutlinedButton(
                        onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, resultUrl)
                            }
                            context.startActivity(Intent.createChooser(send, null))
                        },
                        modifier = Modifier.weight(1f),
                        content = `ComposableSingletons$HistoryDetailScreenKt`.lambda_9
                    )
                }
            }
        }
    }

    // Opens while compareBitmaps holds a pair: the bitmaps go in directly with all URIs null.
    // compareRealSizes, when set, replaces the sizes the dialog reads itself. isLoading is
    // remembered here, so it starts true each time the dialog enters composition, and the dialog
    // clears it once its images are ready. Dismissing calls clearCompare.
    compareBitmaps?.let { (original, result) ->
        ImageCompareDialog(
            originalImage = original,
            processedImage = result,
            originalImageUri = null,
            processedImageUri = null,
            cachedOriginalBitmap = null,
            isLoading = remember { mutableStateOf(true) },
            onDismiss = viewModel::clearCompare,
            realSizes = compareRealSizes
        )
    }

    // Shown while errorMessage is set; both dismissing and the confirm button clear it through
    // clearError.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            title = `ComposableSingletons$HistoryDetailScreenKt`.lambda_2,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::clearError, content = `ComposableSingletons$HistoryDetailScreenKt`.lambda_1) }
        )
    }

    // NoCredits from a save is acknowledged the same way as the toasts above: either closing path
    // calls clearSaveState.
    if (saveState == HistoryDetailViewModel.SaveState.NoCredits) {
        AlertDialog(
            onDismissRequest = viewModel::clearSaveState,
            title = `ComposableSingletons$HistoryDetailScreenKt`.lambda_4,
            text = `ComposableSingletons$HistoryDetailScreenKt`.lambda_5,
            confirmButton = { TextButton(onClick = viewModel::clearSaveState, content = `ComposableSingletons$HistoryDetailScreenKt`.lambda_3) }
        )
    }
}
