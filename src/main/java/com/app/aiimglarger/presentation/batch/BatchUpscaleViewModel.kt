/*
 * Holds the state of a batch image-upscaling screen: a list of up to ten images, each upscaled in
 * turn by an NCNNImageProcessor and later copied to the gallery. Picked URIs pass through
 * prepareSelectableImages, which reads only image headers to drop images over 2048 px and to trim
 * to the free slots. The accepted URIs then become PENDING BatchImageItems in _imageItems.
 * startBatchProcessing runs one coroutine that walks a snapshot of that list and calls
 * processImage per item; if Vulkan fails, it retries the item on a fresh CPU processor and keeps
 * CPU for the rest of the run. Every item change replaces the whole list through map or filter, so
 * collectors of imageItems see a new list each time. currentProcessor and processingJob are shared
 * with cancelProcessing, cancelForBackground and onCleared, which stop the running batch.
 */
package com.app.aiimglarger.presentation.batch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus
import com.app.aiimglarger.data.model.ImageSize
import com.app.aiimglarger.services.NCNNImageProcessor
import com.app.aiimglarger.util.ImageSaveHelper
import com.app.aiimglarger.utils.ImageResizer
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Injected by Hilt; context is the application context and serves for strings, the content
 * resolver and the cache directory.
 */
@HiltViewModel
class BatchUpscaleViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val imageSaveHelper: ImageSaveHelper,
    private val purchaseManager: PurchaseManager
) : ViewModel() {

    /**
     * Limits in pixels per side (MAX_INPUT_SIZE, MAX_OUTPUT_SIZE) and in items per batch
     * (MAX_BATCH_IMAGES).
     */
    companion object {
        private const val TAG = "BatchUpscaleViewModel"
        private const val MAX_INPUT_SIZE = 2048
        private const val MAX_BATCH_IMAGES = 10
        private const val MAX_OUTPUT_SIZE = 16000
    }

    /**
     * Both flows mirror purchaseManager.hasPurchase, start collecting at once, and read false
     * until the first purchase value arrives.
     */
    val hasPurchase: StateFlow<Boolean> = purchaseManager.hasPurchase
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val canUseBatchUpscale: StateFlow<Boolean> = purchaseManager.hasPurchase
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _imageItems = MutableStateFlow<List<BatchImageItem>>(emptyList())
    val imageItems: StateFlow<List<BatchImageItem>> = _imageItems.asStateFlow()
    // Unbounded, so tryEmit from the processing thread keeps every notice until the screen shows it.
    private val _errorEvent = MutableSharedFlow<String>(extraBufferCapacity = Channel.UNLIMITED)
    val errorEvent: SharedFlow<String> = _errorEvent.asSharedFlow()

    /**
     * True from startBatchProcessing until the loop ends or fails, or until a cancel path resets
     * it; startBatchProcessing refuses to start while it is true.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * True only while cancelProcessing waits for the job to end and resets state.
     */
    private val _isStopping = MutableStateFlow(false)
    val isStopping: StateFlow<Boolean> = _isStopping.asStateFlow()

    /**
     * Guards saveAllCompleted against a second run while one is still saving.
     */
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * Position in the snapshot list the loop is working on, not an item id; it is left at the last
     * processed index when the batch ends.
     */
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    // 当前图片处理进度 (0.0 - 1.0)
    private val _currentProgress = MutableStateFlow(0f)
    val currentProgress: StateFlow<Float> = _currentProgress.asStateFlow()

    // 当前处理阶段描述
    private val _currentStage = MutableStateFlow("")
    val currentStage: StateFlow<String> = _currentStage.asStateFlow()

    /**
     * Same object as the loop's local activeProcessor, kept in a field so the cancel paths can
     * reach it; set to null when the job finishes or is cancelled.
     */
    private var currentProcessor: NCNNImageProcessor? = null
    private var processingJob: Job? = null

    /**
     * Shared by every item and never reset between items, so the throttle in processImage measures
     * from the last update of any item.
     */
    private var lastProgressUpdateTime = 0L
    private val progressUpdateInterval = 100L

    /**
     * Replaces the whole list. Ids are the index plus the current time, e.g. the third image
     * picked at time T gets "2-T", and each item starts at scale 4.
     */
    fun loadImages(uris: List<Uri>) {
        viewModelScope.launch {
            val selection = prepareSelectableImages(uris, MAX_BATCH_IMAGES)
            val items = selection.images.mapIndexed { index, image ->
                BatchImageItem(
                    id = "${index}-${System.currentTimeMillis()}",
                    originalImageUri = image.uri,
                    name = "Image ${index + 1}",
                    originalSize = image.size,
                    status = BatchStatus.PENDING,
                    scale = 4,
                    progress = 0f
                )
            }
            _imageItems.value = items
            emitSelectionFeedback(selection, items.size)
        }
    }

    /**
     * Appends up to the free slots. With 4 items present and 2 accepted, the new items get ids
     * "4-T" and "5-T" and names "Image 5" and "Image 6"; after a delete, numbering follows the
     * current count, not earlier names.
     */
    fun addImages(uris: List<Uri>) {
        viewModelScope.launch {
            val currentItems = _imageItems.value
            val currentCount = currentItems.size

            // At the limit no URI is read at all; only the limit notice is sent.
            if (currentCount >= MAX_BATCH_IMAGES) {
                Log.d(TAG, "Cannot add more images: already at limit $MAX_BATCH_IMAGES")
                _errorEvent.tryEmit(context.getString(R.string.toast_max_images_allowed))
                return@launch
            }

            val startIndex = currentCount
            val remainingSlots = MAX_BATCH_IMAGES - currentCount
            val selection = prepareSelectableImages(uris, remainingSlots)
            val newItems = selection.images.mapIndexed { index, image ->
                val actualIndex = startIndex + index
                BatchImageItem(
                    id = "${actualIndex}-${System.currentTimeMillis()}",
                    originalImageUri = image.uri,
                    name = "Image ${actualIndex + 1}",
                    originalSize = image.size,
                    status = BatchStatus.PENDING,
                    scale = 4,
                    progress = 0f
                )
            }

            _imageItems.value = currentItems + newItems
            Log.d(TAG, "Added ${newItems.size} images, total: ${_imageItems.value.size}")
            emitSelectionFeedback(selection, newItems.size)
        }
    }

    /**
     * A changed scale makes the processing loop load a model again for that item, because it
     * compares each item's scale with the last scale loaded.
     */
    fun updateScale(itemId: String, newScale: Int) {
        _imageItems.value = _imageItems.value.map { item ->
            if (item.id == itemId) item.copy(scale = newScale) else item
        }
    }

    /**
     * Only items whose status is PENDING, FAILED or CANCELLED are processed, so calling this again
     * after a run retries the failed and cancelled ones and skips COMPLETED ones.
     */
    fun startBatchProcessing() {
        if (_isProcessing.value) return
        // Set before the launch, so a second start before the coroutine runs sees it.
        _isProcessing.value = true

        try {
            Log.d(TAG, "Starting batch processing for ${_imageItems.value.size} images")

            // Everything below runs on the processor's dispatcher; the Job is kept so the cancel
            // paths and onCleared can stop it.
            processingJob = viewModelScope.launch(NCNNImageProcessor.processingDispatcher) {
                // Vulkan is tried only when the backend allows it and batch safe mode is not
                // preferred; once turned off it stays off for the rest of this run.
                var useVulkan = NCNNImageProcessor.shouldUseVulkanBackend() &&
                    !NCNNImageProcessor.shouldPreferBatchCpuSafeMode(context)
                var activeProcessor: NCNNImageProcessor? = null
                try {
                    // -1 matches no scale, so the first item always loads a model; it is set back
                    // to -1 whenever a new processor replaces the old one.
                    var currentModelScale = -1
                    var hasSwitchedToCpu = false

                    _currentIndex.value = 0
                    // Tells the user which mode this run uses: Vulkan, safe CPU mode, or a hint to
                    // use single online processing when neither applies.
                    _errorEvent.tryEmit(
                        context.getString(
                            if (useVulkan) R.string.batch_smart_mode_vulkan
                            else if (NCNNImageProcessor.shouldPreferBatchCpuSafeMode(context)) R.string.batch_safe_mode_enabled
                            else R.string.batch_recommend_single_online
                        )
                    )

                    // A snapshot: items added during the run are not processed, and status updates
                    // go through ids, so an item deleted mid-run is simply not matched by them.
                    val items = _imageItems.value
                    Log.d(TAG, "Processing ${items.size} items")

                    items.forEachIndexed { index, item ->
                        Log.d(TAG, "Item $index: status=${item.status}")
                        if (item.status == BatchStatus.PENDING ||
                            item.status == BatchStatus.FAILED ||
                            item.status == BatchStatus.CANCELLED) {
                            _currentIndex.value = index

                            // At most two passes per item; a fallback from Vulkan to CPU uses the
                            // second pass, so the CPU attempt is always the last one.
                            var retry = 0
                            while (retry < 2) {
                                retry++
                                if (activeProcessor == null) {
                                    activeProcessor = NCNNImageProcessor(context).also { processor ->
                                        currentProcessor = processor
                                    }
                                }
                                // Not null here, since the branch above assigns it whenever it is
                                // empty.
                                val processor = activeProcessor!!

                                if (currentModelScale != item.scale) {
                                    _currentStage.value = if (useVulkan) "Loading model with Vulkan..." else "Loading model in safe mode..."
                                    if (!processor.initialize(item.scale, useVulkan)) {
                                        // A load failure on CPU, or after the switch has already
                                        // happened, fails the item and moves on to the next one;
                                        // nothing retries it in this run.
                                        if (!useVulkan || hasSwitchedToCpu) {
                                            updateItemStatus(
                                                item.id,
                                                BatchStatus.FAILED,
                                                0f,
                                                context.getString(R.string.batch_offline_failed_use_single_online)
                                            )
                                            return@forEachIndexed
                                        }

                                        // The failed Vulkan processor is released before its
                                        // replacement is made, and continue spends the item's
                                        // second pass loading the same scale on CPU.
                                        processor.release()
                                        activeProcessor = NCNNImageProcessor(context).also { fallbackProcessor ->
                                            currentProcessor = fallbackProcessor
                                        }
                                        useVulkan = false
                                        hasSwitchedToCpu = true
                                        currentModelScale = -1
                                        _errorEvent.tryEmit(context.getString(R.string.batch_fallback_to_cpu))
                                        continue
                                    }
                                    currentModelScale = item.scale
                                }

                                Log.d(TAG, "Processing item $index, useVulkan=$useVulkan")
                                // processImage sets the item's final status itself; it returns
                                // true also when only the temp save failed, which it marks FAILED,
                                // so that case is not retried.
                                if (processImage(item, processor)) {
                                    return@forEachIndexed
                                }

                                // On CPU a processing failure is final for this item; its FAILED
                                // status was already written by processImage.
                                if (!useVulkan || hasSwitchedToCpu) {
                                    return@forEachIndexed
                                }

                                // A processing failure under Vulkan switches to CPU for this
                                // item's second pass and for every later item.
                                processor.release()
                                activeProcessor = NCNNImageProcessor(context).also { fallbackProcessor ->
                                    currentProcessor = fallbackProcessor
                                }
                                useVulkan = false
                                hasSwitchedToCpu = true
                                currentModelScale = -1
                                _errorEvent.tryEmit(context.getString(R.string.batch_fallback_to_cpu))
                            }
                        }
                    }

                    // Reached only when the loop ends normally; on cancellation these flows are
                    // reset by the cancel path instead.
                    _isProcessing.value = false
                    _currentProgress.value = 0f
                    _currentStage.value = ""
                    Log.d(TAG, "Batch processing completed")
                } catch (e: Throwable) {
                    // Coroutine cancellation uses this same exception type, so it is rethrown and
                    // does not show the failure message.
                    if (e is CancellationException) {
                        throw e
                    }
                    Log.e(TAG, "Error in batch processing launch", e)
                    _isProcessing.value = false
                    _currentProgress.value = 0f
                    _currentStage.value = ""
                    _errorEvent.tryEmit("Batch processing failed, please try again")
                } finally {
                    // Runs on every exit, so the last active processor is released even on cancel
                    // or error.
                    activeProcessor?.release()
                    currentProcessor = null
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e
            }
            Log.e(TAG, "Error starting batch processing", e)
        }
    }

    fun cancelProcessing() {
        // The processor and job are cancelled before the sweep; cancelAndJoin waits for the job's
        // finally block, so the sweep below runs after the job has written its last statuses and
        // released the processor.
        viewModelScope.launch {
            _isStopping.value = true

            // Cancel the current processor
            currentProcessor?.cancel()

            // Cancel the processing job
            processingJob?.cancelAndJoin()
            currentProcessor = null

            // Update status of items being processed to CANCELLED
            _imageItems.value = _imageItems.value.map { item ->
                if (item.status == BatchStatus.PROCESSING) {
                    item.copy(status = BatchStatus.CANCELLED)
                } else {
                    item
                }
            }

            _isProcessing.value = false
            _currentProgress.value = 0f
            _currentStage.value = ""
            _isStopping.value = false
        }
    }

    /**
     * Does what cancelProcessing does without suspending or waiting, for callers that cannot
     * suspend; the job may still be unwinding after this returns.
     */
    fun cancelForBackground() {
        currentProcessor?.cancel()
        processingJob?.cancel()
        currentProcessor = null
        _imageItems.value = _imageItems.value.map { item ->
            if (item.status == BatchStatus.PROCESSING) {
                item.copy(status = BatchStatus.CANCELLED)
            } else {
                item
            }
        }
        _isProcessing.value = false
        _currentProgress.value = 0f
        _currentStage.value = ""
    }

    /**
     * Runs one item through load, resize, upscale, optional downscale and temp save, moving
     * progress through 0, 0.1, the 0.2–0.9 range and 1. Returns false when the item failed in a
     * way a CPU retry may help, true otherwise; cancellation marks the item CANCELLED and is
     * rethrown.
     */
    private suspend fun processImage(item: BatchImageItem, processor: NCNNImageProcessor): Boolean {
        // Shared with the temp-file writer, which reads the bitmap to save
        val outputBitmapRef = AtomicReference<Bitmap?>()
        var originalBitmap: Bitmap? = null
        var resizedBitmap: Bitmap? = null
        var upscaledBitmap: Bitmap? = null

        try {
            Log.d(TAG, "processImage: Starting for item ${item.id}")
            // Also clears the item's earlier error and output URI, since updateItemStatus writes
            // both fields.
            updateItemStatus(item.id, BatchStatus.PROCESSING, 0f)

            // Load original bitmap
            _currentStage.value = "Loading image..."
            // Full decode at original size; images reported over 2048 px per side were already
            // dropped at selection.
            originalBitmap = loadBitmap(item.originalImageUri)
            if (originalBitmap == null) {
                Log.e(TAG, "processImage: Failed to load bitmap")
                updateItemStatus(item.id, BatchStatus.FAILED, 0f, "Failed to load image")
                return false
            }

            _currentStage.value = "Preparing..."
            resizedBitmap = ImageResizer.resizeForProcessing(originalBitmap, item.scale)
            // When the resizer returns a new bitmap, the source is freed at once to cut peak
            // memory; when it returns the same object, originalBitmap keeps pointing to it and the
            // finally block frees it through resizedBitmap first.
            if (resizedBitmap !== originalBitmap) {
                originalBitmap.recycle()
                originalBitmap = null
            }

            // Update progress: 10% for loading
            _currentProgress.value = 0.1f

            // Process the image in tiles
            Log.d(TAG, "processImage: About to call enlargeImage with scale=${item.scale}")
            _currentStage.value = "Processing..."

            // The callback receives tiles done and the tile total; a failed result becomes null
            // through getOrNull and is handled below.
            upscaledBitmap = processor.enlargeImage(
                resizedBitmap,
                item.scale,
                true,
                192
            ) { processed, total ->
                val currentTime = System.currentTimeMillis()
                // Example: 5 of 10 tiles gives 0.2 + 0.35 = 0.55.
                val progress = 0.2f + (processed.toFloat() / total * 0.7f) // 20% to 90%
                val progressPercent = (progress * 100).toInt()
                val lastProgressPercent = (_currentProgress.value * 100).toInt()

                // Updates when 100 ms have passed, when the tens digit of the percent rises, or
                // from 89% on; e.g. 55% to 62% within 100 ms still updates, 55% to 58% waits. The
                // first callback always updates, since 20 / 10 beats the 10% set before.
                val shouldUpdate = currentTime - lastProgressUpdateTime >= progressUpdateInterval ||
                                  progressPercent / 10 > lastProgressPercent / 10 ||
                                  progressPercent >= 89

                if (shouldUpdate) {
                    _currentProgress.value = progress
                    updateItemProgress(item.id, progress)
                    lastProgressUpdateTime = currentTime
                }
            }.getOrNull()

            Log.d(TAG, "processImage: enlargeImage returned, result=${upscaledBitmap != null}")

            // A null result or a zero-sized bitmap counts as failure, so the caller may retry on
            // CPU.
            if (upscaledBitmap == null || upscaledBitmap.width == 0 || upscaledBitmap.height == 0) {
                updateItemStatus(
                    item.id,
                    BatchStatus.FAILED,
                    0f,
                    context.getString(R.string.batch_offline_failed_use_single_online)
                )
                return false
            }

            _currentProgress.value = 0.9f
            val finalBitmap: Bitmap
            // Example: 20000 × 10000 becomes 16000 × 8000; an output within 16000 per side is used
            // as it is.
            if (upscaledBitmap.width > MAX_OUTPUT_SIZE || upscaledBitmap.height > MAX_OUTPUT_SIZE) {
                _currentStage.value = "Resizing output..."
                finalBitmap = resizeBitmapToFit(upscaledBitmap, MAX_OUTPUT_SIZE)
                // resizeBitmapToFit already recycles its input when it makes a new bitmap, so the
                // isRecycled check stops a second recycle; the identity check leaves the shared
                // resized input alone.
                if (upscaledBitmap !== resizedBitmap && !upscaledBitmap.isRecycled) {
                    upscaledBitmap.recycle()
                }
                upscaledBitmap = null
            } else {
                finalBitmap = upscaledBitmap
            }
            // From here the final bitmap is owned through outputBitmapRef, which the finally block
            // checks if anything throws before it is cleared.
            outputBitmapRef.set(finalBitmap)

            _currentStage.value = "Saving..."
            // Runs the temp-file save on the IO dispatcher; the result is the file's Uri, or null
            // when saving failed.
            val outputUri = withContext(
                Dispatchers.IO,
                SaveTempResultFile(this, item, outputBitmapRef)
            )

            val savedBitmap = outputBitmapRef.get()
            // The final bitmap is freed once written, unless it is the same object as
            // resizedBitmap, which is freed further down.
            if (savedBitmap != null && savedBitmap !== resizedBitmap && !savedBitmap.isRecycled) {
                savedBitmap.recycle()
            }
            if (savedBitmap === upscaledBitmap) {
                upscaledBitmap = null
            }
            // Cleared so the finally block does not touch the freed bitmap again.
            outputBitmapRef.set(null)

            // A failed temp save still returns true below, so the loop does not retry this item on
            // CPU.
            if (outputUri != null) {
                updateItemStatus(item.id, BatchStatus.COMPLETED, 1f, outputUri = outputUri)
            } else {
                // Failed to save temp file
                updateItemStatus(item.id, BatchStatus.FAILED, 0f, "Failed to save temp file")
            }

            if (resizedBitmap !== upscaledBitmap && !resizedBitmap.isRecycled) {
                resizedBitmap.recycle()
            }
            resizedBitmap = null

            _currentProgress.value = 1f
            return true

        } catch (e: Throwable) {
            if (e is CancellationException) {
                // cancelForBackground does not wait for the job, so its sweep can come before this
                // item was marked PROCESSING (e.g. on the CPU retry); the item is marked here too.
                updateItemStatus(item.id, BatchStatus.CANCELLED, 0f)
                throw e
            }
            Log.e(TAG, "processImage failed", e)
            updateItemStatus(
                item.id,
                BatchStatus.FAILED,
                0f,
                e.message ?: context.getString(R.string.batch_offline_failed_use_single_online)
            )
            return false
        } finally {
            // Frees whatever an early return or exception left behind; each bitmap is skipped if
            // already recycled or if it is the same object as one freed later, so none is recycled
            // twice.
            val pendingOutput = outputBitmapRef.get()
            if (pendingOutput != null && pendingOutput !== resizedBitmap && !pendingOutput.isRecycled) {
                pendingOutput.recycle()
            }
            if (upscaledBitmap != null && upscaledBitmap !== resizedBitmap && !upscaledBitmap.isRecycled) {
                upscaledBitmap.recycle()
            }
            if (resizedBitmap != null && !resizedBitmap.isRecycled) {
                resizedBitmap.recycle()
            }
            if (originalBitmap != null && !originalBitmap.isRecycled) {
                originalBitmap.recycle()
            }
        }

    }

    /**
     * Save a completed result to the gallery
     */
    fun saveImage(itemId: String, onResult: (Boolean) -> Unit) {
        // Copies one COMPLETED item's temp output to the gallery as "Batch_<scale>x_<millis>.jpg".
        // onResult gets false when the item is missing, not completed, has no output or is already
        // saving, and true when it was saved before. The item's isSaving flag is set before the
        // copy and cleared on both outcomes.
        viewModelScope.launch {
            try {
                val item = _imageItems.value.find { it.id == itemId }
                if (item == null || item.status != BatchStatus.COMPLETED || item.outputUri == null) {
                    onResult(false)
                    return@launch
                }

                // Check if already saved or saving
                if (item.isSaving) {
                    Log.d(TAG, "Image is being saved: $itemId")
                    onResult(false)
                    return@launch
                }

                if (item.isSaved) {
                    Log.d(TAG, "Image already saved: $itemId")
                    onResult(true)
                    return@launch
                }

                // Set saving state
                updateItemSavingState(itemId, true)

                // Save result to gallery
                val result = imageSaveHelper.saveUriToGallery(
                    item.outputUri!!,
                    "Batch_${item.scale}x_${System.currentTimeMillis()}.jpg"
                )

                if (result.isSuccess) {
                    updateItemSavedState(itemId, true, false)
                    Log.d(TAG, "Image saved successfully: $itemId")
                    onResult(true)
                } else {
                    updateItemSavingState(itemId, false)
                    Log.e(TAG, "Image save failed: ${result.exceptionOrNull()?.message}")
                    onResult(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                updateItemSavingState(itemId, false)
                onResult(false)
            }
        }
    }

    /**
     * Save all completed images to gallery
     */
    fun saveAllCompleted(onResult: (savedCount: Int, failedCount: Int) -> Unit) {
        // A second call while a save runs returns at once and never calls its onResult.
        if (_isSaving.value) {
            Log.d(TAG, "Already saving, ignoring duplicate click")
            return
        }

        // Saves one after another; items already saved count as saved without being copied again,
        // and the per-item catch keeps one failure from stopping the rest. E.g. 3 completed items,
        // 1 already saved and 1 failing, report (2, 1).
        viewModelScope.launch {
            try {
                _isSaving.value = true
                _currentStage.value = "Saving to gallery..."

                val completedItems = _imageItems.value.filter { it.status == BatchStatus.COMPLETED && it.outputUri != null }
                // The finally block still resets the saving flag and stage on this early return.
                if (completedItems.isEmpty()) {
                    onResult(0, 0)
                    return@launch
                }

                Log.d(TAG, "Saving ${completedItems.size} completed images to gallery")

                var savedCount = 0
                var failedCount = 0

                completedItems.forEachIndexed { index, item ->
                    try {
                        // Skip already saved items
                        if (item.isSaved) {
                            Log.d(TAG, "Image ${index + 1} already saved, skipping")
                            savedCount++
                            return@forEachIndexed
                        }

                        _currentStage.value = "Saving ${index + 1}/${completedItems.size}..."
                        Log.d(TAG, "Saving image ${index + 1}/${completedItems.size}")

                        val result = imageSaveHelper.saveUriToGallery(
                            item.outputUri!!,
                            "Batch_${item.scale}x_${System.currentTimeMillis()}.jpg"
                        )

                        // Unlike saveImage, this path does not mark the item as saving while it
                        // copies.
                        if (result.isSuccess) {
                            savedCount++
                            updateItemSavedState(item.id, true)
                            Log.d(TAG, "Image ${index + 1} saved successfully")
                        } else {
                            failedCount++
                            Log.e(TAG, "Image ${index + 1} save failed: ${result.exceptionOrNull()?.message}")
                        }

                        // A 50 ms pause between saves, none after the last one.
                        if (index < completedItems.size - 1) {
                            delay(50)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failedCount++
                        Log.e(TAG, "Image ${index + 1} exception: ${e.message}")
                    }
                }

                Log.d(TAG, "Save completed: $savedCount success, $failedCount failed")

                onResult(savedCount, failedCount)
            } finally {
                _isSaving.value = false
                _currentStage.value = ""
            }
        }
    }

    /**
     * Removes the item by id only; no file is deleted here.
     */
    fun deleteImage(itemId: String) {
        _imageItems.value = _imageItems.value.filter { it.id != itemId }
    }

    fun clearAll() {
        // Clear batch_results directory
        try {
            // Deletes the batch_results folder under the cache directory and creates it again
            // empty; a failure here is logged and the list is still cleared below.
            val batchResultsDir = File(context.cacheDir, "batch_results")
            if (batchResultsDir.exists()) {
                batchResultsDir.deleteRecursively()
                Log.d(TAG, "Cleared batch directory: ${batchResultsDir.absolutePath}")
            }
            batchResultsDir.mkdirs() // Recreate empty directory
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear batch directory: ${e.message}")
        }

        _imageItems.value = emptyList()
    }

    /**
     * Writes status, progress, error message and output URI together, so each call clears any of
     * these it is not given; e.g. marking PROCESSING drops an earlier output URI.
     */
    private fun updateItemStatus(
        itemId: String,
        status: BatchStatus,
        progress: Float,
        errorMessage: String? = null,
        outputUri: Uri? = null
    ) {
        _imageItems.value = _imageItems.value.map { item ->
            if (item.id == itemId) {
                item.copy(
                    status = status,
                    progress = progress,
                    errorMessage = errorMessage,
                    outputUri = outputUri
                )
            } else {
                item
            }
        }
    }

    /**
     * Only progress changes; status and every other field stay as they are.
     */
    private fun updateItemProgress(itemId: String, progress: Float) {
        _imageItems.value = _imageItems.value.map { item ->
            if (item.id == itemId) item.copy(progress = progress) else item
        }
    }

    private fun updateItemSavingState(itemId: String, isSaving: Boolean) {
        _imageItems.value = _imageItems.value.map { item ->
            if (item.id == itemId) item.copy(isSaving = isSaving) else item
        }
    }

    /**
     * Sets isSaving along with isSaved; it defaults to false, so a saved item is no longer shown
     * as saving.
     */
    private fun updateItemSavedState(itemId: String, isSaved: Boolean, isSaving: Boolean = false) {
        _imageItems.value = _imageItems.value.map { item ->
            if (item.id == itemId) item.copy(isSaved = isSaved, isSaving = isSaving) else item
        }
    }

    internal suspend fun loadBitmap(uri: Uri): Bitmap? {
        // Decodes the full image on the IO dispatcher; returns null when the stream cannot be
        // opened, decoding fails, or a non-cancellation error is thrown.
        return withContext(Dispatchers.IO) {
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                inputStream?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                Log.e(TAG, "loadBitmap failed", e)
                null
            }
        }
    }

    internal suspend fun getImageSize(uri: Uri): ImageSize {
        // inJustDecodeBounds reads only the header, so no pixels are allocated. A stream that
        // cannot be opened, or an exception, gives 0 × 0, which passes the size limit in
        // prepareSelectableImages.
        return withContext(Dispatchers.IO) {
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                inputStream?.use {
                    val options = android.graphics.BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    android.graphics.BitmapFactory.decodeStream(it, null, options)
                    ImageSize(options.outWidth, options.outHeight)
                } ?: ImageSize(0, 0)
            } catch (e: Exception) {
                e.printStackTrace()
                ImageSize(0, 0)
            }
        }
    }

    /**
     * Resize bitmap to fit within max size
     */
    private fun resizeBitmapToFit(bitmap: Bitmap, maxSize: Int): Bitmap {
        // Scales both sides by the same ratio, rounding down, and recycles the input when a new
        // bitmap is made, so callers must not use the argument afterwards unless it came back
        // unchanged.
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxSize && height <= maxSize) {
            return bitmap
        }

        val ratio = minOf(
            maxSize.toFloat() / width,
            maxSize.toFloat() / height
        )
        val newWidth = (width * ratio).toInt()
        val newHeight = (height * ratio).toInt()

        val scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        if (scaled != bitmap) {
            bitmap.recycle()
        }
        return scaled
    }

    /**
     * A picked URI with the size read from its header, so each size is measured once.
     */
    private data class PreparedBatchImage(
        val uri: Uri,
        val size: ImageSize
    )

    /**
     * oversizedCount counts images over MAX_INPUT_SIZE; trimmedByCountLimit is true when a fitting
     * image was left out for lack of slots.
     */
    private data class SelectionFilterResult(
        val images: List<PreparedBatchImage>,
        val oversizedCount: Int,
        val trimmedByCountLimit: Boolean
    )

    /**
     * Checks every URI in order: oversized ones are counted and skipped even after the limit is
     * reached, and fitting ones fill up to maxAcceptedCount. Example: limit 2 with A (3000 px
     * wide), B, C and D keeps B and C, with oversizedCount 1 and trimmed true.
     */
    private suspend fun prepareSelectableImages(
        uris: List<Uri>,
        maxAcceptedCount: Int
    ): SelectionFilterResult {
        /**
         * With no free slots nothing is read; trimmed is true only if any URI was given.
         */
        if (maxAcceptedCount <= 0) {
            return SelectionFilterResult(
                images = emptyList(),
                oversizedCount = 0,
                trimmedByCountLimit = uris.isNotEmpty()
            )
        }

        val acceptedImages = mutableListOf<PreparedBatchImage>()
        var oversizedCount = 0
        var trimmedByCountLimit = false

        uris.forEach { uri ->
            val size = getImageSize(uri)
            if (size.width > MAX_INPUT_SIZE || size.height > MAX_INPUT_SIZE) {
                oversizedCount++
                return@forEach
            }

            if (acceptedImages.size >= maxAcceptedCount) {
                trimmedByCountLimit = true
                return@forEach
            }

            acceptedImages += PreparedBatchImage(uri = uri, size = size)
        }

        return SelectionFilterResult(
            images = acceptedImages,
            oversizedCount = oversizedCount,
            trimmedByCountLimit = trimmedByCountLimit
        )
    }

    /**
     * The limit notice is sent only when nothing was added; e.g. 5 fitting images for 3 free slots
     * add 3 without it.
     */
    private fun emitSelectionFeedback(selection: SelectionFilterResult, addedCount: Int) {
        if (selection.oversizedCount > 0) {
            _errorEvent.tryEmit(
                context.getString(
                    R.string.batch_toast_images_skipped_too_large,
                    selection.oversizedCount,
                    MAX_INPUT_SIZE
                )
            )
        }
        if (addedCount == 0 && selection.trimmedByCountLimit) {
            _errorEvent.tryEmit(context.getString(R.string.toast_max_images_allowed))
        }
    }

    /**
     * Stops the running batch without sweeping item statuses.
     */
    override fun onCleared() {
        super.onCleared()
        currentProcessor?.cancel()
        processingJob?.cancel()
        currentProcessor = null
    }
}
