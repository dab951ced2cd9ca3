/*
 * Runs the editing session for one photo. loadImage decodes the picture, builds a scaled preview
 * copy and an export copy, and publishes them through StateFlows the UI observes. Slider edits,
 * presets and LUTs all write into the shared parameter flow or the selected-LUT flow, then call
 * applyAdjustments. That call either renders both copies locally on a background dispatcher or
 * uploads an export render for online processing. Each kind of work keeps its own Job, so a newer
 * request cancels the older one, and short delays debounce slider drags. Nothing renders until
 * loadImage has set _originalImage, and onCleared cancels every job before it recycles the
 * bitmaps.
 */
package com.app.aiimglarger.presentation.adjust

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.model.AdjustCategory
import com.app.aiimglarger.data.model.FilterCategory
import com.app.aiimglarger.data.model.FilterPreset
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.LUTItem
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.util.ImageUtilsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 图片精调ViewModel
 */
@HiltViewModel
class ImageAdjustViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val adjustProcessor: com.app.aiimglarger.domain.processor.ImageAdjustProcessor,
    internal val imageUtils: ImageUtilsHelper,
    private val photoAIService: com.app.aiimglarger.data.network.PhotoAIService,
    internal val historyRepository: com.app.aiimglarger.data.repository.HistoryRepository,
    internal val memoryMonitor: com.app.aiimglarger.domain.service.MemoryMonitor,
    private val filterPresetManager: com.app.aiimglarger.domain.service.FilterPresetManager,
    internal val lutManager: com.app.aiimglarger.domain.service.LUTManager,
    private val creditsManager: CreditsManager,
    private val purchaseManager: com.app.aiimglarger.data.billing.PurchaseManager,
    private val adManager: com.app.aiimglarger.data.ads.AdManager
) : ViewModel() {

    companion object {
        private const val TAG = "ImageAdjustViewModel"
        /**
         * Fixed identifier passed as the user argument to photoAIService.processImage, so every
         * online request from this class carries the same value.
         */
        private const val USER_ID = "android_user"
    }

    // 奖励广告相关方法
    val isAdAvailable: StateFlow<Boolean> get() = adManager.isAdAvailable
    /**
     * Both getters forward to adManager on every read, so these are the manager's own flows rather
     * than separate state kept here.
     */
    val isAdLoading: StateFlow<Boolean> get() = adManager.isAdLoading
    
    /**
     * Pure pass-through to adManager. Each callback defaults to a no-op so callers pass only the
     * ones they need, and nothing here grants credits when a reward arrives.
     */
    fun showRewardedAd(
        activity: android.app.Activity,
        onShown: () -> Unit = {},
        onRewarded: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onFailed: (String) -> Unit = {}
    ) {
        adManager.showRewardedAd(
            activity,
            onShown,
            onRewarded,
            onDismissed,
            onFailed
        )
    }
    
    fun preloadRewardedAd() {
        adManager.loadRewardedAd()
    }

    // UI状态
    internal val _state = MutableStateFlow<ImageAdjustState>(ImageAdjustState.Idle)
    /**
     * In the code shown this takes the values Idle, Processing, Success(result) and
     * Error(message). Success carries the rendered preview bitmap returned by applyAndSyncImages.
     */
    val state: StateFlow<ImageAdjustState> = _state.asStateFlow()

    // 调整参数
    internal val _parameters = MutableStateFlow(ImageAdjustParameters())
    /**
     * Single source of truth for slider values. Presets overwrite it through filterPresetManager,
     * and each render reads its value when the render is started.
     */
    val parameters: StateFlow<ImageAdjustParameters> = _parameters.asStateFlow()

    // 原始图片（仅用于预览显示，不进行滤镜处理）
    internal val _originalImage = MutableStateFlow<Bitmap?>(null)
    /**
     * After loadImage this holds the scaled preview copy, not the full decode. Every render starts
     * again from this bitmap, so edits never compound on an already edited result.
     */
    val originalImage: StateFlow<Bitmap?> = _originalImage.asStateFlow()
    
    // 原始图片（不受滤镜影响，用于对比）
    private val _compareOriginalImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Set to the same bitmap object as _originalImage and not changed by any other method here, so
     * the compare view keeps showing the unedited picture even after resetAll.
     */
    val compareOriginalImage: StateFlow<Bitmap?> = _compareOriginalImage.asStateFlow()

    // 预览图片（用于实时滤镜预览）
    internal val _previewImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Replaced by each render result. resetAll points it back at the original object itself
     * instead of rendering.
     */
    val previewImage: StateFlow<Bitmap?> = _previewImage.asStateFlow()
    
    // 导出图（用于导出时重新处理）
    internal val _exportImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds the same edits rendered on the export copy. saveImage prefers this flow over the
     * preview.
     */
    val exportImage: StateFlow<Bitmap?> = _exportImage.asStateFlow()

    // 选中的分类
    private val _selectedCategory = MutableStateFlow<AdjustCategory?>(null)
    val selectedCategory: StateFlow<AdjustCategory?> = _selectedCategory.asStateFlow()

    // 滤镜预设相关
    private val _selectedPresetCategory = MutableStateFlow(FilterCategory.ALL)
    val selectedPresetCategory: StateFlow<FilterCategory> = _selectedPresetCategory.asStateFlow()

    internal val _selectedPreset = MutableStateFlow<FilterPreset?>(null)
    /**
     * applyPreset compares its id with the tapped preset to tell a repeated tap, which toggles the
     * slider, from a new choice.
     */
    val selectedPreset: StateFlow<FilterPreset?> = _selectedPreset.asStateFlow()

    // 当前选中预设的强度（0.0-1.0）
    private val _currentPresetIntensity = MutableStateFlow(0.7f)
    /**
     * The 0.7 start value is overwritten with preset.defaultIntensity on each new selection.
     * updatePresetIntensity writes the slider value here.
     */
    val currentPresetIntensity: StateFlow<Float> = _currentPresetIntensity.asStateFlow()

    // 预设强度滑块显示状态
    internal val _showPresetIntensity = MutableStateFlow(false)
    val showPresetIntensity: StateFlow<Boolean> = _showPresetIntensity.asStateFlow()

    // LUT相关
    internal val _selectedLUT = MutableStateFlow<LUTItem?>(null)
    /**
     * Offline renders read this on every run, so a chosen LUT stays layered over later slider
     * edits until resetAll clears it.
     */
    val selectedLUT: StateFlow<LUTItem?> = _selectedLUT.asStateFlow()

    // LUT强度（0.0-1.0）
    internal val _currentLUTIntensity = MutableStateFlow(0.8f)
    /**
     * Used by offline renders until applyLUT stores a new intensity. For example, a LUT chosen at
     * 0.5 is still applied at 0.5 when a slider later triggers applyOfflineAdjustments.
     */
    val currentLUTIntensity: StateFlow<Float> = _currentLUTIntensity.asStateFlow()

    // LUT强度滑块显示状态
    internal val _showLUTIntensity = MutableStateFlow(false)
    val showLUTIntensity: StateFlow<Boolean> = _showLUTIntensity.asStateFlow()

    // 次数不足提示弹框状态
    private val _showNoCreditsDialog = MutableStateFlow(false)
    val showNoCreditsDialog: StateFlow<Boolean> = _showNoCreditsDialog.asStateFlow()

    // 对比显示状态
    private val _showCompare = MutableStateFlow(false)
    val showCompare: StateFlow<Boolean> = _showCompare.asStateFlow()

    // 模型类型（在线/离线）
    internal val _modelType = MutableStateFlow(ModelType.OFFLINE)
    /**
     * Read by applyAdjustments and by the debounce in updateParameter to choose local rendering or
     * the online path. Changing it starts no render by itself.
     */
    val modelType: StateFlow<ModelType> = _modelType.asStateFlow()

    // 在线模型处理进度状态
    internal val _processingProgress = MutableStateFlow(0f)
    val processingProgress: StateFlow<Float> = _processingProgress.asStateFlow()

    internal val _processingStage = MutableStateFlow("")
    /**
     * Reset to an empty string when online processing fails and in leaveOnlineProcessing. It is
     * internal rather than private, so other code in the module can write it.
     */
    val processingStage: StateFlow<String> = _processingStage.asStateFlow()

    // 在线模型当前historyId
    internal var currentHistoryId: String? = null

    // 实时预览图片（用于快速预览，性能优化）
    private var livePreviewBitmap: Bitmap? = null

    // 正在进行的预览处理任务（用于取消）
    private var livePreviewJob: Job? = null
    
    // 滤镜预览图片（用于快速预览）
    private var filterPreviewBitmap: Bitmap? = null

    // 滑块拖动时是否正在处理
    private val _isAdjusting = MutableStateFlow(false)
    /**
     * Set true by updateParameter. Cleared when the offline render ends in any way, when no image
     * is loaded, or right after the debounce in online mode.
     */
    val isAdjusting: StateFlow<Boolean> = _isAdjusting.asStateFlow()

    // LUT缩略图缓存
    private val lutThumbnailCache = java.util.concurrent.ConcurrentHashMap<String, Bitmap>()
    
    // 滤镜预设缩略图缓存
    private val presetThumbnailCache = java.util.concurrent.ConcurrentHashMap<String, Bitmap>()
    
    // 缩略图缓存版本号（用于触发UI更新）
    private val _thumbnailVersion = MutableStateFlow(0)
    /**
     * resetAll increments this after emptying both thumbnail caches, so the UI can key its
     * thumbnails on it and request them again.
     */
    val thumbnailVersion: StateFlow<Int> = _thumbnailVersion.asStateFlow()

    // 应用处理任务（用于取消）
    private var adjustmentProcessingJob: Job? = null

    // 处理操作互斥锁
    private val adjustProcessingMutex = kotlinx.coroutines.sync.Mutex()

    // LUT处理任务（用于取消）
    private var lutProcessingJob: Job? = null

    // 滤镜预设处理任务（用于取消）
    private var presetProcessingJob: Job? = null

    // 防抖任务（用于参数调整时的防抖）
    private var debounceJob: Job? = null

    /**
     * 加载图片
     */
    fun loadImage(uri: Uri?) {
        // A null uri sets Error right away and launches no work.
        if (uri == null) {
            Log.w(TAG, "URI为空，无法加载图片")
            _state.value = ImageAdjustState.Error(
                context.getString(R.string.label_no_image_selected)
            )
            return
        }

        viewModelScope.launch {
            try {
                // Processing is published before the cache cleanup, so the busy state covers the
                // whole load, including the pause below.
                _state.value = ImageAdjustState.Processing

                // 清理之前的资源和缓存
                withContext(Dispatchers.IO) {
                    // The previous photo's temporary files and processor buffers are cleared
                    // before the new decode allocates. The gc hint and the 100 ms suspension give
                    // the runtime a chance to reclaim them first.
                    imageUtils.clearCache(context)  // 清除URI转换的临时文件
                    adjustProcessor.clearCache()  // 清除处理器缓存
                    System.gc()
                    delay(100)  // 给GC一点时间
                }

                // 在IO线程加载图片（避免OOM）
                val original = withContext(Dispatchers.IO) {
                    // A null decode becomes an exception carrying a localized message, which the
                    // generic catch below turns into an Error state.
                    imageUtils.loadBitmapFromUri(context, uri)
                        ?: throw Exception(context.getString(R.string.error_failed_to_load_image))
                }
                
                // 检查图片尺寸是否安全
                if (!memoryMonitor.isResolutionSafe(original.width, original.height)) {
                    // The decoded bitmap is recycled before returning because nothing outside this
                    // block holds a reference to it yet.
                    withContext(Dispatchers.IO) {
                        original.takeIf { !it.isRecycled }?.recycle()
                    }
                    // Unlike the other errors, this text is built inline from the measured size
                    // rather than read from string resources.
                    val errorMsg = "图片尺寸过大：${original.width}x${original.height}\n最大支持单边 25000px"
                    _state.value = ImageAdjustState.Error(errorMsg)
                    return@launch
                }

                Log.d(TAG, "📸 原图: ${original.width}x${original.height}")

                // 智能图片处理 + 优化复制
                // 预览图：当前滤镜应用后显示（用于实时滤镜）
                // 导出图：当前滤镜应用后导出（用于导出）
                val (previewOriginal, exportOriginal, filterPreview) = withContext(Dispatchers.IO) {
                    // 创建预览图和导出图（基于原图压缩，保持质量）
                    // previewOriginal 和 exportImage 都从同一个压缩图复制，节省资源
                    val (previewOriginal, exportOriginal) = imageUtils.createPreviewAndExportBitmaps(
                        original,
                        maxSize = com.app.aiimglarger.domain.processor.ImageAdjustProcessor.PREVIEW_SIZE
                    )
                    
                    // 创建滤镜预览图（用于快速预览，性能优化）
                    val filterPreview = adjustProcessor.createFilterPreviewBitmap(
                        previewOriginal
                    )
                    
                    // All three bitmaps come back from a single IO switch. The preview and export
                    // copies come from one call sized by PREVIEW_SIZE, and the filter preview is
                    // derived from the preview copy.
                    Triple(previewOriginal, exportOriginal, filterPreview)
                }
                
                // 保存滤镜预览图片引用
                filterPreviewBitmap = filterPreview
                
                // 在IO线程创建预览图（用于实时预览，性能优化）
                val preview = withContext(Dispatchers.IO) {
                    adjustProcessor.createPreviewBitmap(previewOriginal)
                }
                
                // 保存预览图引用
                livePreviewBitmap = preview


                // 保存原始图片
                // _compareOriginalImage 与 _originalImage 指向同一张图，用于对比显示
                // _originalImage 指向 previewOriginal，用于滤镜处理后的显示
                // exportImage 指向 exportOriginal，用于导出
                _originalImage.value = previewOriginal  // 不受任何滤镜影响，用于显示
                // The compare flow shares one object with _originalImage, so recycling either
                // affects both. onCleared therefore compares identities before recycling.
                _compareOriginalImage.value = previewOriginal  // 同上，用于触摸拖动滑动显示对比
                _previewImage.value = previewOriginal  // 预览图（用于实时滤镜）
                // _exportImage starts as the unedited export copy, but each edit overwrites it.
                // exportOriginalImage, set just below, keeps the unedited export copy that every
                // later render starts from.
                _exportImage.value = exportOriginal  // 导出原始图（用于导出）
                
                // 保存导出原始图引用（用于重新处理）
                exportOriginalImage = exportOriginal

                // The state ends as Idle, not Success: a fresh load shows the original picture and
                // renders nothing until the first edit.
                _state.value = ImageAdjustState.Idle
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
                // Without it the coroutine would fail instead of reporting the problem.
                Log.e(TAG, "❌ 加载图片OOM", e)
                System.gc()
                _state.value = ImageAdjustState.Error(
                    context.getString(R.string.error_oom_use_smaller_image)
                )
            } catch (e: Exception) {
                // The thrown message, such as the localized load failure above, is shown as is.
                // The generic string is used only when the message is null.
                _state.value = ImageAdjustState.Error(
                    e.message ?: context.getString(R.string.error_failed_to_load_image)
                )
            }
        }
    }

    // 导出原始图片（用于导出时重新处理）
    internal var exportOriginalImage: Bitmap? = null

    /**
     * 选择分类
     */
    fun selectCategory(category: AdjustCategory) {
        _selectedCategory.value = category
    }

    // 实时更新参数（立即应用到UI，但预览有防抖）
    fun updateParameter(update: (ImageAdjustParameters) -> ImageAdjustParameters) {
        // New values are published at once so slider labels follow the finger, while rendering
        // waits for the debounce below.
        _parameters.value = update(_parameters.value)
        // Cancels in-flight offline processing immediately so a stale result can't overwrite the
        // preview while the user keeps dragging; a running online job is left to finish.
        if (_modelType.value == ModelType.OFFLINE) adjustmentProcessingJob?.cancel()
        // Each call restarts the 300 ms window. For example, three changes 100 ms apart produce
        // one render, 300 ms after the last change.
        debounceJob?.cancel()
        _isAdjusting.value = true
        
        // 应用防抖延迟后再应用预览（300ms）
        debounceJob = viewModelScope.launch {
            delay(300)
            // The mode is read again after the delay, so a switch of model type during the window
            // decides which branch runs.
            if (_modelType.value == ModelType.OFFLINE) {
                applyAdjustments()  // 触发预览处理
            } else {
                // In online mode a slider move never uploads anything; only the adjusting flag is
                // cleared.
                _isAdjusting.value = false  // 在线模型直接完成
            }
        }
    }
    
    /**
     * 设置模型类型
     */
    fun setModelType(type: ModelType) {
        // No render is started here. The next applyAdjustments call picks up the new mode.
        _modelType.value = type
    }

    /**
     * 应用预设（一键应用，可选强度参数）
     */
    fun applyPreset(preset: FilterPreset) {
        // 如果点击的是同一个预设，则切换强度滑块显示
        if (_selectedPreset.value?.id == preset.id) {
            // A second tap on the selected preset only toggles the intensity slider and leaves
            // parameters and images untouched.
            _showPresetIntensity.value = !_showPresetIntensity.value
            Log.d(TAG, "Toggle preset intensity slider: ${_showPresetIntensity.value}")
            return
        }

        // 取消之前的预设处理任务
        presetProcessingJob?.cancel()
        
        // 更新选中的预设，保存强度
        _selectedPreset.value = preset
        // Each new selection resets the intensity to the preset's default and starts with the
        // slider hidden.
        _currentPresetIntensity.value = preset.defaultIntensity
        _showPresetIntensity.value = false

        // 应用预设到调整参数（使用预设的默认强度）
        if (_originalImage.value == null || _originalImage.value?.isRecycled == true) {
            // The preset has already been recorded as selected at this point, even though no
            // parameters change.
            Log.e(TAG, "Cannot apply preset: original image is null or recycled")
            _state.value = ImageAdjustState.Error(
                context.getString(R.string.error_original_image_unavailable)
            )
            return
        }
        
        val currentParams = _parameters.value
        // The preset is applied on top of currentParams rather than a default parameter set, so
        // the result can depend on what the user set before.
        val presetParams = filterPresetManager.applyPreset(preset, preset.defaultIntensity, currentParams)
        
        // 更新参数并触发应用
        _parameters.value = presetParams

        // 在协程中应用调整
        presetProcessingJob = viewModelScope.launch {
            try {
                // applyAdjustments only launches its own job and returns, so this job ends almost
                // at once. Later cancelling presetProcessingJob does not stop the render;
                // adjustmentProcessingJob does.
                applyAdjustments()
                Log.d(TAG, "Applied preset: ${preset.name} with intensity ${preset.defaultIntensity}")
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to apply preset", e)
                    _state.value = ImageAdjustState.Error(
                        e.message ?: context.getString(R.string.error_processing_failed)
                    )
                }
            }
        }
    }

    /**
     * 带强度的预设应用
     */
    fun applyPresetWithIntensity(preset: FilterPreset, intensity: Float) {
        // Unlike applyPreset, this records neither the preset nor its intensity. Only the
        // parameters change before the render.
        val currentParams = _parameters.value
        val presetParams = filterPresetManager.applyPreset(preset, intensity, currentParams)
        _parameters.value = presetParams
        
        // 应用调整
        applyAdjustments()
    }

    /**
     * 同步应用处理并更新预览和导出图片
     */
    private suspend fun applyAndSyncImages(
        original: Bitmap,
        exportOriginal: Bitmap?,
        params: ImageAdjustParameters,
        lut: LUTItem?,
        lutIntensity: Float
    ): Bitmap {
        // 应用效果
        val previewResult = withContext(Dispatchers.Default) {
            // The preview copy is rendered and published first, so the screen updates before the
            // larger export render starts.
            adjustProcessor.applyAdjustments(original, params, lut, lutIntensity)
        }
        // 更新预览
        _previewImage.value = previewResult

        // 如果导出原始图存在且不是预览图，立即重新处理导出图
        if (exportOriginal != null && exportOriginal !== original) {
            // The identity check skips a second pass when both references are the same bitmap. In
            // that case the preview result also serves as the export.
            withContext(Dispatchers.Default) {
                val finalExport = adjustProcessor.applyAdjustments(exportOriginal, params, lut, lutIntensity)
                // MutableStateFlow accepts writes from any thread, so publishing from the Default
                // dispatcher is allowed.
                _exportImage.value = finalExport
            }
        } else {
            _exportImage.value = previewResult
        }
        // Callers wrap this preview result in Success. The export result is reachable only through
        // _exportImage.
        return previewResult
    }

    /**
     * 应用 LUT（可选强度参数）
     */
    fun applyLUT(lut: LUTItem, intensity: Float = lut.getDefaultIntensity(), fromSlider: Boolean = false) {
        // 如果点击的是同一个 LUT，则切换强度滑块显示
        if (_selectedLUT.value?.id == lut.id && !fromSlider) {
            // Slider updates pass fromSlider, so reapplying the same LUT renders again instead of
            // toggling the slider.
            _showLUTIntensity.value = !_showLUTIntensity.value
            Log.d(TAG, "Toggle LUT intensity slider: ${_showLUTIntensity.value}")
            return
        }

        // 取消之前的LUT处理任务
        lutProcessingJob?.cancel()
        
        // 更新选中的 LUT，保存强度
        _selectedLUT.value = lut
        _currentLUTIntensity.value = intensity
        // Slider visibility is reset only for a fresh selection by tap so that slider drags keep
        // it open.
        if (!fromSlider) {
            _showLUTIntensity.value = false
        }

        // 捕获当前原图引用
        val original = _originalImage.value
        // Both references are captured before launching, so the job renders the images that were
        // current at tap time even if loadImage replaces them meanwhile.
        val exportOriginal = exportOriginalImage  // 捕获导出原始图引用

        // 应用 LUT 到预览图片
        if (original == null || original.isRecycled) {
            Log.e(TAG, "Cannot apply LUT: original image is null or recycled")
            _state.value = ImageAdjustState.Error(
                context.getString(R.string.error_original_image_unavailable)
            )
            return
        }

        Log.i(TAG, "🎨 应用 LUT: ${lut.name}, intensity=$intensity")
        lutProcessingJob = viewModelScope.launch {
            try {
                _state.value = ImageAdjustState.Processing

                // The new LUT and intensity are passed directly, but the parameters are read at
                // call time, so existing slider edits stay applied under the LUT.
                val result = applyAndSyncImages(
                    original = original,
                    exportOriginal = exportOriginal,
                    params = _parameters.value,
                    lut = lut,
                    lutIntensity = intensity
                )

                Log.i(TAG, "  ✅ LUT 应用成功")
                _state.value = ImageAdjustState.Success(result)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "❌ 应用LUT OOM", e)
                System.gc()
                _state.value = ImageAdjustState.Error(
                    context.getString(R.string.error_oom_use_smaller_image)
                )
            } catch (e: Exception) {
                // Cancellation by a newer applyLUT call is only logged, so no error dialog flashes
                // while the newer job takes over.
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to apply LUT", e)
                    _state.value = ImageAdjustState.Error(
                        e.message ?: context.getString(R.string.error_processing_failed)
                    )
                } else {
                    Log.d(TAG, "LUT processing cancelled")
                }
            }
        }
    }

    /**
     * 应用调整（根据模型类型自动选择离线/在线）
     */
    fun applyAdjustments() {
        // Entry point for every render. Both branches replace adjustmentProcessingJob, so a render
        // started in either mode cancels one pending in the other mode.
        when (_modelType.value) {
            ModelType.OFFLINE -> applyOfflineAdjustments()
            ModelType.ONLINE -> applyOnlineEnhancement()
        }
    }

    /**
     * 应用离线调整（本地处理）
     */
    private fun applyOfflineAdjustments() {
        // Without a loaded image this returns at once, clearing the adjusting flag the debounce set.
        val original = _originalImage.value ?: run { _isAdjusting.value = false; return }
        // A null export copy is allowed here. applyAndSyncImages then reuses the preview result as
        // the export.
        val exportOriginal = exportOriginalImage  // 捕获导出原始图引用
        
        // 取消之前的处理任务
        adjustmentProcessingJob?.cancel()
        
        adjustmentProcessingJob = viewModelScope.launch {
            try {
                // 应用当前选中的LUT（如果有）
                val lut = _selectedLUT.value
                // Offline renders always layer the selected LUT at its stored intensity, so LUT
                // and slider changes stay combined no matter which one triggered the render.
                val lutIntensity = _currentLUTIntensity.value

                val result = applyAndSyncImages(
                    original = original,
                    exportOriginal = exportOriginal,
                    params = _parameters.value,
                    lut = lut,
                    lutIntensity = lutIntensity
                )

                _isAdjusting.value = false
                _state.value = ImageAdjustState.Success(result)
            } catch (e: OutOfMemoryError) {
                _isAdjusting.value = false
                Log.e(TAG, "❌ 应用调整OOM", e)
                System.gc()
                _state.value = ImageAdjustState.Error(
                    context.getString(R.string.error_oom_use_smaller_image)
                )
            } catch (e: Exception) {
                _isAdjusting.value = false
                // 协程取消不需要显示错误
                if (e !is kotlinx.coroutines.CancellationException) {
                    _state.value = ImageAdjustState.Error(
                        e.message ?: context.getString(R.string.error_processing_failed)
                    )
                }
            }
        }
    }

    /**
     * 应用在线增强（上传图片到服务器，收集处理进度和结果）
     */
    private fun applyOnlineEnhancement() {
        // With no image loaded this returns without touching state or the adjusting flag.
        val original = _originalImage.value ?: return
        // Falls back to the preview copy when no export copy exists, so the upload still has a
        // source.
        val exportOriginal = exportOriginalImage ?: original

        // Shares its job slot with the offline path, so starting an upload cancels any pending
        // local render, and the reverse.
        adjustmentProcessingJob?.cancel()

        adjustmentProcessingJob = viewModelScope.launch {
            try {
                Log.i(TAG, "========================================")
                Log.i(TAG, "🌐 在线增强处理")
                Log.i(TAG, "========================================")

                // 导出上传图
                val uploadBitmap = withContext(Dispatchers.Default) {
                    // The export copy goes through ExportImagePipeline, invoked with this
                    // coroutine scope. exportAsUploadBitmap then turns that result into the bitmap
                    // sent to the server.
                    adjustProcessor.exportAsUploadBitmap(ExportImagePipeline(this@ImageAdjustViewModel, exportOriginal)(this))
                }
                Log.i(TAG, "📸 上传图: ${uploadBitmap.width}x${uploadBitmap.height}")

                // 显示处理状态
                _state.value = ImageAdjustState.Processing

                // 调用流式处理
                photoAIService.processImage(
                    uploadBitmap,
                    1,
                    USER_ID,
                    null
                ).collect(OnlineEnhancementCollector(this@ImageAdjustViewModel, original))
            } catch (e: Throwable) {
                // Cancellation is rethrown so leaveOnlineProcessing or a newer job can stop the
                // collection without an error. Every other Throwable, OutOfMemoryError included,
                // becomes the generic online failure message.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e(TAG, "在线处理异常", e)
                _processingStage.value = ""
                _state.value = ImageAdjustState.Error(
                    context.getString(R.string.error_online_processing_failed)
                )
            }
        }
    }

    /**
     * @deprecated 内部使用
     */
    @Deprecated("内部使用", ReplaceWith("applyAdjustments()"))
    private fun applyAdjustmentsOld() {
        val original = _originalImage.value ?: return

        viewModelScope.launch {
            try {
                _state.value = ImageAdjustState.Processing

                // 应用调整
                val result = adjustProcessor.applyAdjustments(original, _parameters.value)
                _previewImage.value = result

                _state.value = ImageAdjustState.Success(result)
            } catch (e: Exception) {
                _state.value = ImageAdjustState.Error(
                    e.message ?: context.getString(R.string.error_processing_failed)
                )
            }
        }
    }

    /**
     * 重置当前分类
     */
    fun resetCategory(category: AdjustCategory) {
        // Only the named category's fields return to zero. Other categories and any selected LUT
        // stay, and a category outside LIGHT, COLOR and DETAIL leaves the parameters unchanged but
        // still triggers a render.
        val current = _parameters.value
        _parameters.value = when (category) {
            AdjustCategory.LIGHT -> current.copy(
                whites = 0f,
                contrast = 0f,
                exposure = 0f,
                highlights = 0f,
                shadows = 0f,
                blacks = 0f
            )

            AdjustCategory.COLOR -> current.copy(
                hueShift = 0f,
                saturation = 0f,
                vibrance = 0f,
                temperature = 0f,
                tint = 0f
            )

            AdjustCategory.DETAIL -> current.copy(
                sharpen = 0f,
                clarity = 0f,
                noiseReduction = 0f,
                dehaze = 0f,
                fade = 0f,
                vignette = 0f
            )

            else -> current
        }
        // The render starts immediately, without the debounce that slider changes go through.
        applyAdjustments()
    }

    /**
     * 离开在线处理页面（取消本地任务并恢复空闲状态）
     */
    fun leaveOnlineProcessing() {
        // Acts only while Processing, so a finished result or an error already on screen is kept.
        if (_state.value !is ImageAdjustState.Processing) return

        Log.i(TAG, "👋 用户离开在线图像调整处理页面（服务器继续处理）")
        // Clearing the id and cancelling the job stops only the local collection; nothing here
        // sends a stop request to the server.
        currentHistoryId = null
        adjustmentProcessingJob?.cancel()
        adjustmentProcessingJob = null
        _processingStage.value = ""
        _state.value = ImageAdjustState.Idle
    }

    /**
     * 重置所有参数
     */
    fun resetAll() {
        // Images are restored by reference, without any render: the preview flow gets back the
        // unedited preview copy and the export flow the unedited export copy.
        _parameters.value = ImageAdjustParameters()
        _selectedLUT.value = null
        _showLUTIntensity.value = false
        _selectedPreset.value = null
        _showPresetIntensity.value = false
        _previewImage.value = _originalImage.value
        _exportImage.value = exportOriginalImage
        _state.value = ImageAdjustState.Idle
        
        // 清空LUT缩略图缓存和滤镜预设缩略图缓存，恢复UI显示原始缩略图
        clearLUTThumbnailCache()
        clearPresetThumbnailCache()
        
        // 触发缩略图版本更新，通知UI刷新
        _thumbnailVersion.value++
    }

    /**
     * 清空LUT缩略图缓存
     */
    private fun clearLUTThumbnailCache() {
        lutThumbnailCache.clear()
    }
    
    /**
     * 清空滤镜预设缩略图缓存
     */
    private fun clearPresetThumbnailCache() {
        presetThumbnailCache.clear()
    }

    /**
     * 生成LUT缩略图（用于LUT选择列表显示）
     * 在IO线程中处理，完成后回调到主线程
     */
    fun generateLUTThumbnail(lut: LUTItem, callback: (Bitmap?) -> Unit) {
        // 检查缓存中是否有可用的缩略图
        lutThumbnailCache[lut.id]?.let { cachedThumbnail ->
            if (!cachedThumbnail.isRecycled) {
                // A cache hit answers synchronously on the caller's thread, while a miss answers
                // later on Main.
                callback(cachedThumbnail)
                return
            } else {
                // 缓存的缩略图已被回收，从缓存中移除
                lutThumbnailCache.remove(lut.id)
            }
        }
        
        // Work runs on IO, and each path, failures included, ends with one callback on Main. Two
        // requests for the same LUT made before the first finishes both render, and the later
        // write replaces the earlier cache entry.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 优先使用滤镜预览图（更小更快）
                var sourceBitmap = filterPreviewBitmap
                // Falls back to the preview copy when the smaller filter preview has not been
                // built yet.
                if (sourceBitmap == null) {
                    // 如果滤镜预览图不存在，使用原始图
                    sourceBitmap = _originalImage.value
                }
                
                if (sourceBitmap == null || sourceBitmap.isRecycled) {
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    return@launch
                }
                
                // 在IO线程中应用LUT并缓存
                val processed: Bitmap? = lutManager.applyLUT(sourceBitmap, lut, lut.getDefaultIntensity())

                // 缓存结果（只有在处理完成且未被回收时才缓存）
                @Suppress("KotlinConstantConditions")
                if (processed != null && !processed.isRecycled) {
                    // Cache writes run on the IO dispatcher while reads happen on the caller's
                    // thread; the map is a concurrent one.
                    lutThumbnailCache[lut.id] = processed
                }

                // 回到主线程回调
                withContext(Dispatchers.Main) {
                    callback(processed)
                }
            } catch (e: Exception) {
                Log.e(TAG, "生成LUT缩略图失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    /**
     * 生成滤镜预设缩略图（用于预设选择列表显示）
     * 在IO线程中处理，完成后回调到主线程
     */
    fun generatePresetThumbnail(preset: FilterPreset, callback: (Bitmap?) -> Unit) {
        // 检查缓存中是否有可用的缩略图
        presetThumbnailCache[preset.id]?.let { cachedThumbnail ->
            if (!cachedThumbnail.isRecycled) {
                callback(cachedThumbnail)
                return
            } else {
                // 缓存的缩略图已被回收，从缓存中移除
                presetThumbnailCache.remove(preset.id)
            }
        }
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 优先使用滤镜预览图（更小更快）
                var sourceBitmap = filterPreviewBitmap
                if (sourceBitmap == null) {
                    // 如果滤镜预览图不存在，使用原始图
                    sourceBitmap = _originalImage.value
                }
                
                if (sourceBitmap == null || sourceBitmap.isRecycled) {
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    return@launch
                }
                
                // 应用预设参数到源图片（不保存修改后的参数，只用于生成缩略图）
                val originalParams = ImageAdjustParameters()
                // Thumbnails always use intensity 0.7 on default parameters, so they show the
                // preset alone, independent of current edits or the chosen intensity.
                val presetParams = filterPresetManager.applyPreset(preset, 0.7f, originalParams)
                
                // 在IO线程中应用调整并缓存
                val processed: Bitmap? = adjustProcessor.applyAdjustments(sourceBitmap, presetParams)

                // 缓存结果（只有在处理完成且未被回收时才缓存）
                @Suppress("KotlinConstantConditions")
                if (processed != null && !processed.isRecycled) {
                    presetThumbnailCache[preset.id] = processed
                }

                // 回到主线程回调
                withContext(Dispatchers.Main) {
                    callback(processed)
                }
            } catch (e: Exception) {
                Log.e(TAG, "生成Preset缩略图失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }

    /**
     * 设置次数不足弹框显示状态
     */
    fun setShowNoCreditsDialog(show: Boolean) {
        _showNoCreditsDialog.value = show
    }

    /**
     * 切换对比显示
     */
    fun toggleCompare() {
        _showCompare.value = !_showCompare.value
    }

    /**
     * 检查是否可以处理（订阅或有次数）
     */
    suspend fun canProcess(): Boolean {
        // A purchase skips the credit lookup; otherwise any positive balance is enough.
        if (purchaseManager.hasPurchase()) return true
        return creditsManager.getCredits() > 0
    }

    /**
     * 消耗次数（如果有次数且不是订阅用户）
     */
    suspend fun consumeCredit(): Boolean {
        // Purchasers get true with no credit deducted. For everyone else the result is whatever
        // creditsManager.consumeCredit reports.
        if (purchaseManager.hasPurchase()) return true
        return creditsManager.consumeCredit()
    }

    /**
     * 保存图片到相册
     */
    suspend fun saveImage(): Uri? {
        // 使用导出图片进行保存
        val image = _exportImage.value ?: _previewImage.value ?: return null
        
        // 检查内存警告，及时清理缓存
        if (memoryMonitor.isMemoryWarning()) {
            // Under memory pressure the processor cache is dropped before the gallery write
            // allocates.
            Log.w(TAG, "⚠️ 内存警告，清理缓存")
            adjustProcessor.clearCache()
            System.gc()
        }
        
        return try {
            // A failed save is logged and returns null, the same value as having no image at all.
            imageUtils.saveBitmapToGallery(image, "Adjusted_")
        } catch (e: Exception) {
            Log.e(TAG, "保存图片失败", e)
            null
        }
    }

    /**
     * 获取所有滤镜预设
     */
    fun getAllPresets(): List<FilterPreset> {
        return filterPresetManager.getPresets()
    }

    /**
     * 按分类获取滤镜预设
     */
    fun getPresetsByCategory(category: String): List<FilterPreset> {
        return filterPresetManager.getPresets(category)
    }

    /**
     * 获取可用的滤镜分类
     */
    fun getAvailablePresetCategories() = filterPresetManager.getAvailableCategories()

    /**
     * 更新当前选中的滤镜预设分类
     */
    fun updatePresetCategory(category: FilterCategory) {
        _selectedPresetCategory.value = category
    }

    /**
     * 获取所有LUT
     */
    fun getAllLUTs(): List<LUTItem> {
        return lutManager.allLUTs
    }

    /**
     * 按分类获取LUT
     */
    fun getLUTsByCategory(category: String): List<LUTItem> {
        return lutManager.getLUTsByCategory(category)
    }

    /**
     * 更新预设强度（重新应用预设到参数，然后通过统一处理流程处理）
     */
    fun updatePresetIntensity(intensity: Float) {
        // Without a selected preset the call is ignored, and even the intensity is not stored.
        val preset = _selectedPreset.value ?: return
        // The intensity is stored before the image check, so it is kept even when that check
        // returns early.
        _currentPresetIntensity.value = intensity

        // 检查原图是否可用
        if (_originalImage.value == null || _originalImage.value?.isRecycled == true) {
            Log.e(TAG, "Cannot update preset intensity: original image not available")
            return
        }
        
        // 取消之前的预设处理任务
        presetProcessingJob?.cancel()
        
        // 重新应用预设到参数
        val currentParams = _parameters.value
        // currentParams already contains the values written by the earlier preset application, and
        // filterPresetManager receives them as its base.
        val presetParams = filterPresetManager.applyPreset(preset, intensity, currentParams)
        
        // 更新参数
        _parameters.value = presetParams
        
        // 添加防抖延迟，避免拖动滑块时频繁重新应用所有参数
        presetProcessingJob = viewModelScope.launch {
            // A newer intensity cancels this job during its 150 ms wait, so in a quick drag only
            // the last value renders.
            try {
                // 添加小延迟，等待用户完成滑块拖动操作
                delay(150)
                applyAdjustments()
                Log.d(TAG, "Updated preset intensity: $intensity")
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to update preset intensity", e)
                }
            }
        }
    }

    /**
     * 更新LUT强度（通过统一处理流程处理）
     */
    fun updateLUTIntensity(intensity: Float) {
        val lut = _selectedLUT.value ?: return

        // 检查原图是否可用
        if (_originalImage.value == null || _originalImage.value?.isRecycled == true) {
            Log.e(TAG, "Cannot update LUT intensity: original image not available")
            return
        }
        
        // 取消之前的LUT处理任务
        lutProcessingJob?.cancel()
        
        // 添加防抖延迟，避免拖动滑块时频繁重新应用所有参数
        lutProcessingJob = viewModelScope.launch {
            try {
                // 添加小延迟，等待用户完成滑块拖动操作
                delay(150)
                // applyLUT first cancels lutProcessingJob, which at this moment is this very job.
                // Nothing suspends afterwards, so the call still completes and installs the render
                // job in its place.
                applyLUT(lut, intensity, fromSlider = true)
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to update LUT intensity", e)
                }
            }
        }
    }

    /**
     * 隐藏预设强度滑块
     */
    fun hidePresetIntensity() {
        _showPresetIntensity.value = false
    }

    /**
     * 隐藏LUT强度滑块
     */
    fun hideLUTIntensity() {
        _showLUTIntensity.value = false
    }

    /**
     * Jobs are cancelled and both caches emptied right away, while bitmap release waits for the
     * completion handler below.
     */
    override fun onCleared() {
        super.onCleared()
        // 取消所有处理任务和防抖任务
        debounceJob?.cancel()
        lutProcessingJob?.cancel()
        presetProcessingJob?.cancel()
        adjustmentProcessingJob?.cancel()
        
        // 清空所有缩略图缓存
        clearLUTThumbnailCache()
        clearPresetThumbnailCache()
        
        // The scope's jobs are already cancelled; the bitmaps are released once the last of them
        // has ended, so blocking work on a background dispatcher never reads a recycled bitmap.
        viewModelScope.coroutineContext[Job]?.invokeOnCompletion {
            // 释放滤镜预览图
            filterPreviewBitmap?.recycle()
            filterPreviewBitmap = null

            // 释放图片资源
            val originalBmp = _originalImage.value
            // The flows are read before they are set to null, so the bitmaps can still be recycled
            // after the references are dropped.
            val previewBmp = _previewImage.value
            val exportBmp = _exportImage.value
        
            // 清空引用
            _originalImage.value = null
            _previewImage.value = null
            _exportImage.value = null

            // 释放位图内存（跳过相互共享的同一张图）
            if (originalBmp != null && !originalBmp.isRecycled) {
                originalBmp.recycle()
            }
            // Identity checks keep a bitmap shared by several flows from being recycled twice. For
            // example, after resetAll the preview and original are one object and are recycled
            // once.
            if (previewBmp != null && !previewBmp.isRecycled && previewBmp !== originalBmp) {
                previewBmp.recycle()
            }
            if (exportBmp != null && !exportBmp.isRecycled && exportBmp !== originalBmp && exportBmp !== previewBmp) {
                exportBmp.recycle()
            }
        }
        
        // This is logged before the deferred release, which runs only when the scope's last job
        // has completed.
        Log.d(TAG, "ViewModel cleared")
    }
}
