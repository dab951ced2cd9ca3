/*
 * Drives the image-enlarging screen: it loads a picked picture from a content Uri, keeps a
 * display-sized Bitmap and, when memory allows, a full-size copy, then runs either an on-device
 * NCNN upscale or an online service call on a background job. Options pass through two
 * normalizers: one lowers the scale to fit the offline output limit for the current image size,
 * and one forces online mode when the single-image entry policy forbids offline. Results,
 * progress, errors and one-shot snackbar texts are published through StateFlows and a SharedFlow
 * that the UI collects. loadImageFromUri must run before startProcessing, which does nothing
 * without a stored Uri. While _isProcessing is true, a second run, resetState and discardResults
 * are all refused.
 */
package com.app.aiimglarger.presentation.enlarge

import android.app.ActivityManager
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ImageSize
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingResult
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.model.ScaleOption
import com.app.aiimglarger.data.network.OnlineUpscaleService
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.domain.service.SingleImageEntryPolicy
import com.app.aiimglarger.domain.service.SingleImageEntryPolicyResolver
import com.app.aiimglarger.services.NCNNImageProcessor
import com.app.aiimglarger.util.ImageSaveHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片放大 ViewModel
 *
 * 核心流程：
 * 1. 加载图片 → selectedImage
 * 2. 开始处理 → 离线(NCNN) / 在线处理
 * 3. 保存/分享
 *
 * - 离线处理失败时切换到在线模式
 * - 图片加载统一存储URI，处理时可按需重新加载原图
 */
@HiltViewModel
class EnlargeViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val imageSaveHelper: ImageSaveHelper,
    internal val historyRepository: HistoryRepository,
    private val singleImageEntryPolicyResolver: SingleImageEntryPolicyResolver,
    private val onlineUpscaleService: OnlineUpscaleService,
    private val photoAIService: PhotoAIService,
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    private val adManager: AdManager
) : ViewModel() {

    /**
     * Fixed user name sent to both online services with every request.
     */
    private val username = "android_user"

    /**
     * 获取最优Tile大小
     * - 低内存设备(<4GB): 256
     * - 高内存设备(>=4GB): 512
     */
    private fun getOptimalTileSize(): Int {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // The threshold uses a Long factor because 4*1024*1024*1024 in Int arithmetic overflows to
        // 0. As Long it is 4294967296 bytes, so a 3 GB device gets 256 and a 6 GB device gets 512.
        return if (memoryInfo.totalMem < 4L * 1024 * 1024 * 1024) 256 else 512
    }

    /**
     * Size limits and scale checks that need no instance of the ViewModel.
     */
    companion object {
        private const val TAG = "EnlargeViewModel"

        /** 离线处理最大输出尺寸 */
        const val OFFLINE_MAX_OUTPUT_DIMENSION = 20000

        /** 在线 API 最大输出尺寸 */
        const val ONLINE_MAX_OUTPUT_DIMENSION = 6144

        /**
         * 根据原图尺寸计算推荐的离线缩放倍数
         * @param inputWidth 原图宽度
         * @param inputHeight 原图高度
         * @return 推荐的缩放倍数
         */
        fun getRecommendedOfflineScale(inputWidth: Int, inputHeight: Int): ScaleOption {
            // Only the longest side matters. With multipliers 8 and 4, a 2000x1500 image gives
            // 16000 ≤ 20000 and gets 8x. A 3000x2000 image gives 24000 but 12000 fits, so it gets
            // 4x. A longest side over 5000 falls to 2x, which this branch does not check against
            // the limit.
            val maxDimension = maxOf(inputWidth, inputHeight)

            // 检查各个倍数是否在离线处理能力范围内
            // 从高到低检查，返回第一个可用的
            return when {
                // 8倍：4x AI + Lanczos 2x
                maxDimension * ScaleOption.SCALE_8X.multiplier <= OFFLINE_MAX_OUTPUT_DIMENSION ->
                    ScaleOption.SCALE_8X

                // 4倍：NCNN 4x
                maxDimension * ScaleOption.SCALE_4X.multiplier <= OFFLINE_MAX_OUTPUT_DIMENSION ->
                    ScaleOption.SCALE_4X

                // 2倍保底
                else -> ScaleOption.SCALE_2X
            }
        }

        /**
         * 检查指定倍数是否在离线推荐范围内
         * @return true 表示该倍数被推荐，false 表示超出离线处理能力
         */
        fun isOfflineScaleRecommended(inputWidth: Int, inputHeight: Int, scale: ScaleOption): Boolean {
            // True for the recommended scale and any smaller multiplier; e.g. if 4x is
            // recommended, 2x and 4x pass and 8x fails.
            val recommended = getRecommendedOfflineScale(inputWidth, inputHeight)
            return scale.multiplier <= recommended.multiplier
        }
    }
    /**
     * Id of the history entry for the running job. cancelProcessing marks it CANCELLED and clears
     * it, and leaveOnlineProcessing clears it without an update.
     */
    internal var currentHistoryId: String? = null

    /**
     * Handle of the current processing coroutine, cancelled by cancelProcessing,
     * leaveOnlineProcessing and onCleared.
     */
    private var processingJob: Job? = null
    // 缓存原图Bitmap（避免重复从URI解码）
    private var _cachedOriginalImage: Bitmap? = null
    /**
     * Processor of the running offline job, set inside processWithNCNN so cancelProcessing and
     * onCleared can cancel the native work itself, not only the coroutine.
     */
    private var activeNcnnProcessor: NCNNImageProcessor? = null
    /**
     * 获取缓存的原图Bitmap
     * 避免重复从URI解码大图
     */
    fun getCachedOriginalImage(): Bitmap? = _cachedOriginalImage

    
    /**
     * Asks the resolver again on each call, so every normalization uses whatever the resolver
     * returns at that moment.
     */
    private fun currentSingleImageEntryPolicy(): SingleImageEntryPolicy {
        return singleImageEntryPolicyResolver.resolve()
    }

    /**
     * 检查用户是否可以处理：有积分或有内购即可
     */
    suspend fun canProcess(): Boolean {
        // 内购无限制
        if (purchaseManager.hasPurchase()) return true
        // 有积分
        return creditsManager.getCredits() > 0
    }

    /**
     * 消耗一次机会（有内购不扣，有积分扣积分）
     */
    suspend fun consumeCredit(): Boolean {
        // A purchase short-circuits before the credit store, so purchasers never have a credit
        // deducted. Otherwise the result is whatever creditsManager.consumeCredit reports.
        if (purchaseManager.hasPurchase()) return true
        return creditsManager.consumeCredit()
    }

    /**
     * Whether the out-of-credits dialog is shown; within this class only setShowNoCreditsDialog
     * writes it.
     */
    private val _showNoCreditsDialog = MutableStateFlow(false)
    val showNoCreditsDialog: StateFlow<Boolean> = _showNoCreditsDialog.asStateFlow()

    fun setShowNoCreditsDialog(show: Boolean) {
        _showNoCreditsDialog.value = show
    }

    /**
     * 更新选项时限制离线处理的质量选项
     * - 当自动切换模型时，显示 SnackBar 提示
     * - 当用户手动选择离线但选项不可用时，也显示提示
     */
    fun updateOptions(options: EnlargerOptions) {
        // Scale is lowered first, while the options may still be OFFLINE, and only then may the
        // model switch to ONLINE. So an 8x offline request on a large image under a no-offline
        // policy ends as ONLINE with the lowered scale and shows only the combined message.
        val optionsWithoutOffline = normalizeOfflineOptions(options)
        val normalizedOptions = normalizeSingleImageModel(optionsWithoutOffline)
        // The normalized options are stored, never the requested ones; the checks below compare
        // against the requested value to pick which message to show.
        _enlargerOptions.value = normalizedOptions
        
        // 当模型类型改变时，或者质量选项发生变化时，显示提示
        if (normalizedOptions.modelType != options.modelType && options.modelType == ModelType.OFFLINE &&
            normalizedOptions.modelType == ModelType.ONLINE
        ) {
            // 从离线自动切换到在线，只显示一个综合提示
            _uiEvent.tryEmit(context.getString(R.string.snack_single_offline_use_online))
        } else if (normalizedOptions != options) {
            // 质量选项发生变化（超出离线能力），显示提示
            _uiEvent.tryEmit(context.getString(R.string.snack_offline_scale_limited, normalizedOptions.scaleMultiple.displayName))
        }
    }

    fun applyInitialModelType(modelType: ModelType?) {
        // Null means no preset model. An equal model returns early, so opening the screen with the
        // current model raises no normalization message.
        if (modelType == null) return
        val current = _enlargerOptions.value
        if (current.modelType != modelType) {
            updateOptions(current.copy(modelType = modelType))
        }
    }

    /**
     * 确保离线处理时，质量选项不能超过离线能力限制
     * 如果选择了超出离线能力的倍数，自动降级到离线支持的最高倍数
     */
    private fun normalizeOfflineOptions(
        options: EnlargerOptions,
        imageSize: Pair<Int, Int>? = currentImageSize()
    ): EnlargerOptions {
        // Only OFFLINE options are capped here; ONLINE options, and any options while no image
        // size is known, pass through unchanged.
        if (options.modelType != ModelType.OFFLINE) {
            return options
        }
        if (imageSize == null) return options
        // E.g. a 3000x2000 offline image with 8x selected is lowered to the recommended 4x, while
        // 2x on the same image stays as it is.
        val recommended = getRecommendedOfflineScale(imageSize.first, imageSize.second)
        return if (options.scaleMultiple.multiplier > recommended.multiplier) {
            options.copy(scaleMultiple = recommended)
        } else {
            options
        }
    }

    private fun normalizeSingleImageModel(options: EnlargerOptions): EnlargerOptions {
        // Turns OFFLINE into ONLINE only when the policy disallows offline; it never changes the
        // scale or turns ONLINE back into OFFLINE.
        if (options.modelType != ModelType.OFFLINE) return options
        return if (!currentSingleImageEntryPolicy().allowsOffline) {
            options.copy(modelType = ModelType.ONLINE)
        } else {
            options
        }
    }

    private fun currentImageSize(): Pair<Int, Int>? {
        // Prefers the size read from the Uri, then the cached full-size bitmap, then the displayed
        // bitmap. The displayed bitmap may be a downsampled copy, and its smaller sides let a
        // higher scale pass the limit.
        return _originalImageSize.value
            ?: _cachedOriginalImage?.let { it.width to it.height }
            ?: _selectedImage.value?.let { it.width to it.height }
    }

    /**
     * 根据保存格式返回文件扩展名
     */
    internal fun extensionForMimeType(mimeType: String?): String {
        // Only an exact "image/png" maps to png; null or any other type, such as image/webp,
        // yields jpg.
        return when (mimeType) {
            "image/png" -> "png"
            else -> "jpg"
        }
    }

    /**
     * 根据保存格式返回 Bitmap 压缩格式
     */
    internal fun compressFormatForMimeType(mimeType: String?): Bitmap.CompressFormat {
        // Uses the same mapping as extensionForMimeType, so a file's extension and its compression
        // agree; non-PNG types compress as JPEG.
        return when (mimeType) {
            "image/png" -> Bitmap.CompressFormat.PNG
            else -> Bitmap.CompressFormat.JPEG
        }
    }

    /**
     * 离线处理失败时紧急切换到在线模式
     */
    internal suspend fun switchToOnlineForStability() {
        // Uses the suspending emit, not tryEmit, so from this suspend context the message waits
        // for buffer room instead of being refused. Nothing happens when the options are already
        // ONLINE.
        val currentOptions = _enlargerOptions.value
        if (currentOptions.modelType != ModelType.ONLINE) {
            _enlargerOptions.value = currentOptions.copy(modelType = ModelType.ONLINE)
            _uiEvent.emit(context.getString(R.string.snack_offline_switched_online))
        }
    }

    // ==================== UI状态流 ====================

    internal val _uiState = MutableStateFlow<EnlargeUiState>(EnlargeUiState.Idle)
    /**
     * Screen state that methods here set to Idle, Error, Saved or ReadyToShare.
     */
    val uiState: StateFlow<EnlargeUiState> = _uiState.asStateFlow()

    /** 选中的原图 */
    private val _selectedImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Bitmap shown on screen. After loadImageFromUri it is decoded with a sample size of 2 or more
     * once the longest side reaches 4096, so it is not always the processing input.
     */
    val selectedImage: StateFlow<Bitmap?> = _selectedImage.asStateFlow()

    /** 原图尺寸 */
    private val _originalImageSize = MutableStateFlow<Pair<Int, Int>?>(null)
    /**
     * Full-resolution size read from the Uri. startProcessing checks the source bitmap against it,
     * and currentImageSize prefers it.
     */
    val originalImageSize: StateFlow<Pair<Int, Int>?> = _originalImageSize.asStateFlow()

    /** 原图 URI（用于大图处理时按需加载，避免 OOM） */
    private val _imageUri = MutableStateFlow<Uri?>(null)
    /**
     * startProcessing returns early without it, and uses it to decode the full image when no
     * cached copy exists.
     */
    val imageUri: StateFlow<Uri?> = _imageUri.asStateFlow()

    /**
     * MIME type used when saving the processed Uri, and when sharing a bitmap without alpha.
     * resetState and discardResults set it back to image/jpeg.
     */
    internal var processedResultMimeType: String = "image/jpeg"

    /** 处理后的Bitmap（用于预览，可能为null） */
    internal val _processedBitmap = MutableStateFlow<Bitmap?>(null)
    val processedBitmap: StateFlow<Bitmap?> = _processedBitmap.asStateFlow()

    /** 处理后的URI（大图模式时使用，避免Bitmap OOM） */
    internal val _processedImageUri = MutableStateFlow<Uri?>(null)
    /**
     * saveImage prefers this over _processedBitmap and copies the stream instead of decoding the
     * full result.
     */
    val processedImageUri: StateFlow<Uri?> = _processedImageUri.asStateFlow()

    /** 处理后的真实尺寸（用于比例计算和显示，考虑大图模式） */
    internal val _processedRealSize = MutableStateFlow<Pair<Int, Int>?>(null)
    val processedRealSize: StateFlow<Pair<Int, Int>?> = _processedRealSize.asStateFlow()

    /** 处理选项 */
    private val _enlargerOptions = MutableStateFlow(EnlargerOptions())
    val enlargerOptions: StateFlow<EnlargerOptions> = _enlargerOptions.asStateFlow()

    /** UI事件通道 - 用于触发一次性事件（如SnackBar） */
    private val _uiEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val uiEvent: SharedFlow<String> = _uiEvent.asSharedFlow()

    /**
     * Kept after _enlargerOptions and _uiEvent because Kotlin runs property initializers and init
     * blocks in source order. If it were moved above them, those fields would still be null here.
     */
    init {
        // 单图入口默认在线时，切换到在线模式并提示
        if (currentSingleImageEntryPolicy().defaultModelType == ModelType.ONLINE) {
            _enlargerOptions.value = _enlargerOptions.value.copy(modelType = ModelType.ONLINE)
            _uiEvent.tryEmit(context.getString(R.string.snack_offline_switched_online))
        }
    }

    /**
     * Guard flag, set true by startProcessing and false by the cancel, leave and error paths.
     * While it is true, startProcessing, resetState and discardResults return early.
     */
    internal val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()


    /**
     * True only while loadImageFromUri's coroutine runs; its finally block resets it even when
     * loading fails.
     */
    private val _isLoadingImage = MutableStateFlow(false)
    val isLoadingImage: StateFlow<Boolean> = _isLoadingImage.asStateFlow()


    /** 底部处理进度 0-1 */
    internal val _processingProgress = MutableStateFlow(0f)
    val processingProgress: StateFlow<Float> = _processingProgress.asStateFlow()


    /** 底部处理阶段文案 */
    internal val _processingStage = MutableStateFlow("")
    val processingStage: StateFlow<String> = _processingStage.asStateFlow()

    // 进度更新节流（减少UI刷新频率）
    private var lastProgressUpdateTime = 0L
    /**
     * A progress write from the NCNN callback is skipped unless at least 50 ms have passed since
     * the last write or a new 10% step is reached. The timestamp carries over between runs.
     */
    private val progressUpdateInterval = 50L  // 最大20fps更新频率

    /** 选择倍数 */
    private val _scaleOption = MutableStateFlow(ScaleOption.SCALE_2X)
    val scaleOption: StateFlow<ScaleOption> = _scaleOption.asStateFlow()

    /** 选择的AI类型 */
    internal val _aiType = MutableStateFlow(PhotoAIType.ENLARGER)
    /**
     * Chooses the online service and the server type code in processOnline; the offline path does
     * not read it.
     */
    val aiType: StateFlow<PhotoAIType> = _aiType.asStateFlow()

    /** 保存中标志：防止重复点击和提供用户反馈 */
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /** 内购状态 */
    val hasPurchase: StateFlow<Boolean> = purchaseManager.hasPurchase
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = false
        )

    // 广告相关属性

    /** 广告是否可用 */
    val isAdAvailable: StateFlow<Boolean> get() = adManager.isAdAvailable

    /** 广告是否正在加载 */
    val isAdLoading: StateFlow<Boolean> get() = adManager.isAdLoading

    /** 显示激励广告 */
    fun showRewardedAd(
        activity: Activity,
        onShown: () -> Unit = {},
        onRewarded: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onFailed: (String) -> Unit = {}
    ) {
        // Pure pass-through: the callbacks go to AdManager unchanged, and this class keeps no ad
        // state of its own.
        adManager.showRewardedAd(activity, onShown, onRewarded, onDismissed, onFailed)
    }

    /** 预加载广告 */
    fun preloadRewardedAd() {
        adManager.loadRewardedAd()
    }

    /** 图片缩放标志：标记图片是否已自动缩放 */
    private val _wasImageResized = MutableStateFlow(false)
    /**
     * Set by processOffline: true when the offline input was replaced by a smaller bitmap, false
     * when the source was used as it is.
     */
    val wasImageResized: StateFlow<Boolean> = _wasImageResized.asStateFlow()

    /** 实际处理的图片尺寸：显示真正传递给NCNN处理的尺寸 */
    data class ActualSize(val width: Int, val height: Int)

    /**
     * Size of the bitmap actually passed to NCNN, recorded before the run starts. Online runs
     * leave it untouched.
     */
    private val _actualProcessingSize = MutableStateFlow<ActualSize?>(null)
    val actualProcessingSize: StateFlow<ActualSize?> = _actualProcessingSize.asStateFlow()

    /**
     * 选择图片（直接传递Bitmap）
     */
    fun setSelectedImage(bitmap: Bitmap) {
        // Clears earlier results but leaves the Uri, the original size and the cached original as
        // they are, so startProcessing still works from whatever Uri and cache were stored before.
        _selectedImage.value = bitmap
        _processedBitmap.value = null
        _processedRealSize.value = null
        _uiState.value = EnlargeUiState.Idle
    }

    /**
     * 从URI加载图片
     * 存储URI，处理时可按需重新加载原图
     */
    fun loadImageFromUri(uri: Uri) {
        // Runs on viewModelScope. The size read and both decodes hop to Dispatchers.IO, while the
        // state updates happen back on the scope's dispatcher.
        viewModelScope.launch {
            _isLoadingImage.value = true
            try {
                Log.i(TAG, "⏳ 开始加载图片...")

                // 1️⃣ 获取图片尺寸
                val size = withContext(
                    Dispatchers.IO,
                    OriginalSizeReader(this@EnlargeViewModel, uri)
                )

                // 2️⃣ 根据原图尺寸决定显示策略
                val maxDim = maxOf(size.first, size.second)
                // E.g. a 5000x3000 image gives 5000/2048 = 2.44, which truncates to sampleSize 2.
                // A 3000px image is flagged but 1.46 truncates to 1, so it is decoded at full size
                // and takes the small-image cache path below.
                val needDisplaySampling = maxDim > 2048

                // 使用更温和的上限，避免超大 Bitmap 在部分机型上 Canvas 绘制失败。
                val sampleSize = if (needDisplaySampling) {
                    (maxDim.toFloat() / 2048).toInt().coerceAtLeast(1)
                } else 1

                Log.i(TAG, "📸 加载图片: ${size.first}x${size.second}")
                if (sampleSize > 1) {
                    Log.i(TAG, "⚠️ UI显示压缩: sampleSize=$sampleSize (避免Canvas绘制失败)")
                }

                // Stored before decoding, so the real size is set even if a later decode throws.
                _originalImageSize.value = size

                // 3️⃣ 加载用于UI显示的Bitmap
                val displayBitmap = withContext(
                    Dispatchers.IO,
                    DisplayBitmapDecoder(this@EnlargeViewModel, uri, sampleSize)
                )

                // 4️⃣ 缓存原图
                if (sampleSize <= 1) {
                    // 小图直接缓存（复用显示用 Bitmap）
                    _cachedOriginalImage = displayBitmap
                } else {
                    // 大图尝试缓存完整尺寸，分配失败则跳过（处理时自动从URI重新加载）
                    _cachedOriginalImage = try {
                        // Only OutOfMemoryError is caught: the cache then stays null and
                        // startProcessing decodes the Uri again. Any other failure goes to the
                        // outer catch and fails the whole load.
                        withContext(
                            Dispatchers.IO,
                            FullSizeOriginalDecoder(this@EnlargeViewModel, uri)
                        )
                    } catch (e: OutOfMemoryError) {
                        Log.w(TAG, "⚠️ 原图缓存 OOM，将在处理时重新加载")
                        null
                    }
                    Log.i(TAG, "💾 原图已缓存: ${_cachedOriginalImage?.width}x${_cachedOriginalImage?.height}")
                }

                Log.i(TAG, "✅ 显示图片: ${displayBitmap.width}x${displayBitmap.height}")
                Log.i(TAG, "📌 保存URI用于处理时加载原图")


                // Published only after all decodes succeed. With sampleSize 1, the cache and this
                // display bitmap are the same object, and resetState relies on that when deciding
                // what to recycle.
                _selectedImage.value = displayBitmap
                _imageUri.value = uri

                // Passes the size just read. If an earlier scale choice exceeds the offline limit
                // for this image, it is lowered and the scale-limited message is raised.
                val normalizedOptions = normalizeOfflineOptions(
                    options = _enlargerOptions.value,
                    imageSize = size
                )
                if (normalizedOptions != _enlargerOptions.value) {
                    _enlargerOptions.value = normalizedOptions
                    _uiEvent.tryEmit(context.getString(R.string.snack_offline_scale_limited, normalizedOptions.scaleMultiple.displayName))
                }

                _processedBitmap.value = null
                _processedRealSize.value = null
                _uiState.value = EnlargeUiState.Idle

                Log.i(TAG, "✅ 图片加载完成")

            } catch (e: Exception) {
                Log.e(TAG, "❌ 图片加载失败: ${e.message}")
                // Any Exception becomes one generic load error. _selectedImage and _imageUri keep
                // their previous values, because they are assigned only after the decodes.
                _uiState.value = EnlargeUiState.Error(
                    context.getString(R.string.error_failed_to_load_image)
                )
            } finally {
                _isLoadingImage.value = false
            }
        }
    }

    /**
     * 从URI加载图片
     */
    fun onImageSelected(uri: Uri) {
        loadImageFromUri(uri)
    }

    /**
     * 设置倍数选项
     */
    fun setScaleOption(scale: ScaleOption) {
        // updateOptions may lower the requested scale, so _scaleOption is read back from the
        // stored options instead of taking the argument. E.g. 8x requested for a 3000px offline
        // image leaves both at 4x.
        updateOptions(_enlargerOptions.value.copy(scaleMultiple = scale))
        _scaleOption.value = _enlargerOptions.value.scaleMultiple
    }

    /**
     * 设置AI类型
     */
    fun setAiType(type: PhotoAIType) {
        _aiType.value = type
    }

    /**
     * 开始处理
     */
    fun startProcessing() {
        // Without a Uri nothing starts, so a bitmap set only through setSelectedImage is not
        // processed unless a Uri was stored earlier.
        val uri = _imageUri.value ?: return
        val selectedOptions = _enlargerOptions.value
        // If the stored options no longer fit the image, they are lowered, the user is told, and
        // this call returns without starting. The next call then proceeds with the lowered scale.
        normalizeOfflineOptions(selectedOptions).let { normalizedOptions ->
            if (normalizedOptions != selectedOptions) {
                _enlargerOptions.value = normalizedOptions
                _uiEvent.tryEmit(context.getString(R.string.snack_offline_scale_limited, normalizedOptions.scaleMultiple.displayName))
                return
            }
        }

        // 防重复点击
        if (_isProcessing.value) {
            Log.w(TAG, "⚠️ 正在处理中，忽略重复请求")
            return
        }

        Log.i(TAG, "========================================")
        Log.i(TAG, "🚀 开始处理流程")
        Log.i(TAG, "========================================")


        // Set synchronously before launching, so any later call is rejected by the check above.
        _isProcessing.value = true
        _processingProgress.value = 0f
        // 清理旧的处理结果，避免UI显示过期内容
        _processedImageUri.value = null
        _processedBitmap.value = null
        _processedRealSize.value = null
        // 清理旧的错误状态
        val currentState = _uiState.value
        // Only an Error state is cleared here; any other state is left as it is.
        if (currentState is EnlargeUiState.Error) {
            _uiState.value = EnlargeUiState.Idle
        }

        // The work runs on Dispatchers.Default. The handle is stored so the cancel, leave and
        // clear paths can cancel it.
        processingJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                // The policy is checked again inside the job, so an OFFLINE choice made before
                // offline was disallowed is switched to ONLINE for this run.
                val latestOptions = normalizeSingleImageModel(_enlargerOptions.value)
                if (latestOptions != _enlargerOptions.value) {
                    _enlargerOptions.value = latestOptions
                    _uiEvent.tryEmit(context.getString(R.string.snack_single_offline_use_online))
                }

                // 优先使用缓存，避免重复解码大图
                val sourceBitmap = _cachedOriginalImage
                    ?: run {
                        // Reached when loading skipped the full-size cache after an
                        // OutOfMemoryError, or when resetState cleared it. The decode runs on IO.
                        Log.i(TAG, "📸 缓存未命中，从URI重新加载完整原图...")
                        withContext(
                            Dispatchers.IO,
                            SourceBitmapDecoder(this@EnlargeViewModel, uri)
                        )
                    }

                // 验证图片尺寸
                val expectedSize = _originalImageSize.value
                // A size mismatch is only logged; processing continues with whatever bitmap was
                // decoded.
                if (expectedSize != null &&
                    (sourceBitmap.width != expectedSize.first || sourceBitmap.height != expectedSize.second)
                ) {
                    Log.e(TAG, "❌ 警告：加载的图片尺寸不匹配！")
                    Log.e(TAG, "   期望: ${expectedSize.first}x${expectedSize.second}")
                    Log.e(TAG, "   实际: ${sourceBitmap.width}x${sourceBitmap.height}")
                } else {
                    Log.i(TAG, "✅ 确认使用完整原图: ${sourceBitmap.width}x${sourceBitmap.height}")
                    Log.i(TAG, "   内存占用: ${sourceBitmap.byteCount / 1024 / 1024}MB")
                }

                // 根据模型类型路由到不同处理流程
                when (latestOptions.modelType) {
                    // processOffline and processOnline catch their own non-cancellation failures,
                    // so the catch below mostly sees failures from reading options and decoding
                    // the source.
                    ModelType.OFFLINE -> {
                        processOffline(sourceBitmap, latestOptions)
                    }

                    ModelType.ONLINE -> {
                        processOnline(sourceBitmap, latestOptions)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is no failure: whoever cancelled has already set the state.
                if (e is CancellationException) throw e
                _isProcessing.value = false
                // The exception's message is shown when present, otherwise the generic processing
                // error.
                val msg = e.message ?: context.getString(R.string.error_processing_failed)
                _uiState.value = EnlargeUiState.Error(msg)
            } finally {
                // Also cleared by cancelProcessing and leaveOnlineProcessing; cleared here only
                // while it is still this job's handle, since a new job may already have started.
                if (processingJob === coroutineContext[Job]) processingJob = null
            }
        }
    }

    // ==================== 离线处理（NCNN） ====================

    private suspend fun processOffline(sourceBitmap: Bitmap, options: EnlargerOptions) {
        // 实际传给NCNN的输入图，可能是自动缩小后的新 Bitmap
        val inputBitmap = AtomicReference<Bitmap?>()

        // inputBitmap is an AtomicReference so the resizer's output can reach the result collector
        // and both catch blocks. They recycle it only when it is a different object from
        // sourceBitmap.
        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "💻 NCNN离线处理")
            Log.i(TAG, "========================================")

            // 打印内存使用情况，帮助调试OOM
            val runtime = Runtime.getRuntime()
            // Logging only: heap in use against the heap limit, in MB.
            val usedMemory = runtime.totalMemory() - runtime.freeMemory()
            val maxMemory = runtime.maxMemory()
            Log.d(TAG, "💾 当前内存: ${usedMemory / 1024 / 1024}MB / ${maxMemory / 1024 / 1024}MB")

            Log.i(TAG, "📥 输入原图: ${sourceBitmap.width}x${sourceBitmap.height}, ${sourceBitmap.byteCount / 1024 / 1024}MB")
            Log.i(TAG, "⚙️ 模型: ${options.modelType}, 倍数: ${options.scaleMultiple.displayName}")

            // 根据图片尺寸和倍数自动缩小输入
            Log.i(TAG, "🔍 检查是否需要自动缩放...")
            // The next lines treat a result identical to sourceBitmap as unresized and any other
            // object as a smaller copy.
            val validated = withContext(
                Dispatchers.Default,
                OfflineInputResizer(sourceBitmap, options)
            )
            inputBitmap.set(validated)

            if (validated !== sourceBitmap) {
                Log.i(TAG, "📐 输入图片已自动缩小: ${sourceBitmap.width}x${sourceBitmap.height} → ${validated.width}x${validated.height}")
                Log.i(TAG, "   原因：输出将超过${OFFLINE_MAX_OUTPUT_DIMENSION}px限制")
                _wasImageResized.value = true
            } else {
                Log.i(TAG, "✅ 使用完整原图处理（输出在限制内）")
                _wasImageResized.value = false
            }

            // 记录实际处理尺寸
            _actualProcessingSize.value = ActualSize(validated.width, validated.height)

            val processStartTime = System.currentTimeMillis()
            // Logged only; the output size reported later comes from the bitmap NCNN returns.
            val expectedOutput = options.calculateResultResolution(validated.width, validated.height)
            Log.d(TAG, "预期输出: ${expectedOutput.width}x${expectedOutput.height}")

            // 统一使用 NCNN Vulkan GPU 加速处理（支持 4x + Lanczos 2x）
            Log.d(TAG, "🔥 使用 NCNN 处理器 (Vulkan GPU)")
            // Each ProcessingResult the flow emits goes to OfflineResultCollector, which receives
            // this ViewModel, the start time, the input reference and the source.
            processWithNCNN(validated, options).collect(
                OfflineResultCollector(this, processStartTime, inputBitmap, sourceBitmap)
            )
        } catch (e: CancellationException) {
            // 显式传播取消异常，不要吞掉（用户主动取消是正常流程）
            Log.i(TAG, "🛑 处理已取消")
            // Only the current job resets the state; cancelProcessing has already reset it, and a
            // new job may be running by the time this one unwinds.
            if (processingJob === currentCoroutineContext()[Job]) {
                _isProcessing.value = false
                _uiState.value = EnlargeUiState.Idle
            }
            // The source belongs to the caller and is never recycled here; only a separate resized
            // copy is.
            val resized = inputBitmap.get()
            if (resized != null && resized !== sourceBitmap && !resized.isRecycled) {
                resized.recycle()
            }
            throw e  // 重新抛出，让协程系统正常处理取消
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e  // 如果是取消异常，重新抛出
            }
            // A non-cancellation failure shows the offline error, then switches the stored options
            // to ONLINE so the next run uses the service.
            Log.e(TAG, "离线处理异常", e)
            _isProcessing.value = false
            _uiState.value = EnlargeUiState.Error(
                context.getString(R.string.error_offline_failed_try_online)
            )
            switchToOnlineForStability()
            val resized = inputBitmap.get()
            if (resized != null && resized !== sourceBitmap && !resized.isRecycled) {
                resized.recycle()
            }
        }
    }

    // ==================== 在线处理 ====================

    private suspend fun processOnline(sourceBitmap: Bitmap, options: EnlargerOptions) {
        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "🌐 在线API处理")
            Log.i(TAG, "========================================")

            // 使用完整原图，不做任何预缩放
            Log.i(TAG, "📸 使用原图: ${sourceBitmap.width}x${sourceBitmap.height}")
            Log.i(TAG, "   内存: ${sourceBitmap.byteCount / 1024 / 1024}MB")
            Log.i(TAG, "   倍数: ${options.scaleMultiple.displayName}")

            // 映射 PhotoAIType → 服务端 type code
            val currentAiType = _aiType.value
            // Server codes: RETOUCH 3, ENHANCE 1, every other type 0. Only type 0 sends a scale,
            // so ENHANCE and RETOUCH requests carry null.
            val serverType = when (currentAiType) {
                PhotoAIType.RETOUCH -> 3
                PhotoAIType.ENHANCE -> 1
                else -> 0
            }

            // 仅 serverType=0 时传递 scale 给服务端
            val scale = if (serverType == 0) options.scaleMultiple.multiplier else null

            Log.i(TAG, "📤 开始在线处理: type=$serverType, scale=$scale")
            // ENLARGER goes to onlineUpscaleService with the chosen multiplier; every other type
            // goes to photoAIService with its code and nullable scale.
            val processingFlow = if (currentAiType == PhotoAIType.ENLARGER) {
                onlineUpscaleService.processImage(
                    sourceBitmap,
                    username,
                    scale ?: options.scaleMultiple.multiplier
                )
            } else {
                photoAIService.processImage(
                    sourceBitmap,
                    serverType,
                    username,
                    scale
                )
            }

            // OnlinePhaseCollector receives every emitted phase, together with the source bitmap
            // and the scale that was sent.
            processingFlow.collect(OnlinePhaseCollector(this, sourceBitmap, scale))
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e  // 如果是取消异常，重新抛出
            }
            // Unlike the offline path there is no fallback here: the error is shown and the
            // options stay ONLINE.
            Log.e(TAG, "在线处理异常", e)
            _isProcessing.value = false
            _uiState.value = EnlargeUiState.Error(
                context.getString(R.string.error_online_processing_failed)
            )
        }
    }


    // ==================== 保存和分享 ====================

    fun saveImage() {
        // Both values are read once before launching, so the branches below use these snapshots
        // even if the flows change during the save.
        val uri = _processedImageUri.value
        val bitmap = _processedBitmap.value

        if (uri == null && bitmap == null) {
            Log.w(TAG, "⚠️ 没有可保存的图片")
            return
        }

        // 防止重复点击的保护机制
        if (_isSaving.value) {
            Log.w(TAG, "⚠️ 已在保存中，忽略重复请求")
            return
        }

        viewModelScope.launch {
            // viewModelScope starts on Dispatchers.Main.immediate. When called from the main
            // thread, this flag is set before saveImage returns, so a second tap is rejected by
            // the check above.
            _isSaving.value = true
            try {
                if (uri != null) {
                    // 优先使用 URI 流拷贝保存，避免加载全尺寸 Bitmap 导致超大图 OOM
                    Log.d(TAG, "💾 开始保存处理结果（流拷贝，避免大图OOM）...")

                    val timestamp = System.currentTimeMillis()
                    // Timestamped name ending in .png for image/png results and .jpg for any other
                    // type.
                    val displayName = "AI_Enlarged_$timestamp.${extensionForMimeType(processedResultMimeType)}"

                    val result = imageSaveHelper.saveUriToGallery(uri, displayName, mimeType = processedResultMimeType)

                    result.onSuccess { uri: Uri ->
                        Log.d(TAG, "✅ 保存成功：$uri")
                        // Starts a separate coroutine on viewModelScope with this ViewModel, then
                        // marks the state Saved with the gallery Uri.
                        viewModelScope.launch(block = EnlargeViewModelSaveImageClosure1x1x1(this@EnlargeViewModel))
                        _uiState.value = EnlargeUiState.Saved(uri)
                    }.onFailure { error: Throwable ->
                        Log.e(TAG, "❌ 保存失败：${error.message}")
                        _uiState.value = EnlargeUiState.Error(
                            error.message ?: context.getString(R.string.error_save_failed)
                        )
                    }

                } else if (bitmap != null) {
                    Log.w(TAG, "⚠️ 使用预览图片保存：${bitmap.width}x${bitmap.height}")

                    // The preview path picks PNG only when the bitmap has an alpha channel,
                    // otherwise JPEG, and ignores processedResultMimeType.
                    val mimeType = if (bitmap.hasAlpha()) "image/png" else "image/jpeg"
                    val displayName = "AI_Enlarged_${System.currentTimeMillis()}.${extensionForMimeType(mimeType)}"

                    val result = imageSaveHelper.saveBitmapToGallery(bitmap, displayName, mimeType = mimeType)

                    result.onSuccess { uri: Uri ->
                        Log.d(TAG, "保存成功：$uri")
                        viewModelScope.launch(block = EnlargeViewModelSaveImageClosure1x3x1(this@EnlargeViewModel))
                        _uiState.value = EnlargeUiState.Saved(uri)
                    }.onFailure { error: Throwable ->
                        Log.e(TAG, "保存失败：${error.message}")
                        _uiState.value = EnlargeUiState.Error(
                            error.message ?: context.getString(R.string.error_save_failed)
                        )
                    }
                } else {
                    _uiState.value = EnlargeUiState.Error(
                        context.getString(R.string.error_save_image_unavailable)
                    )
                }

            } catch (e: Exception) {
                // Exceptions thrown by the helper itself, as opposed to a failed Result, end here
                // with the generic save error.
                Log.e(TAG, "❌ 保存异常", e)
                _uiState.value = EnlargeUiState.Error(
                    context.getString(R.string.error_save_failed)
                )
            } finally {
                _isSaving.value = false
            }
        }
    }

    fun shareImage() {
        // Sharing works only from the in-memory bitmap; a result held only as _processedImageUri
        // returns here with no state change.
        val bitmap = _processedBitmap.value ?: return
        val mimeType = if (bitmap.hasAlpha()) "image/png" else processedResultMimeType
        val shareUri = imageSaveHelper.createShareableUri(bitmap, mimeType = mimeType)
        // A null Uri from the helper leaves the state unchanged, so the UI gets no share event.
        if (shareUri != null) {
            _uiState.value = EnlargeUiState.ReadyToShare(shareUri)
        }
    }

    /**
     * 重置状态（回收所有Bitmap避免内存泄漏）
     */
    fun resetState() {
        // 保护：处理中时禁止重置，避免破坏正在运行的NCNN
        if (_isProcessing.value) {
            Log.w(TAG, "⚠️ 处理中不允许重置")
            return
        }

        // 回收处理结果
        _processedBitmap.value?.let { oldBitmap ->
            if (!oldBitmap.isRecycled) {
                Log.d(TAG, "♻️ 回收旧Bitmap: ${oldBitmap.width}x${oldBitmap.height}, ${oldBitmap.byteCount/1024/1024}MB")
                oldBitmap.recycle()
            }
        }
        _processedBitmap.value = null
        _processedImageUri.value = null
        processedResultMimeType = "image/jpeg"
        // The image and its URI stay selected, so its full-resolution size is kept for the scale
        // limit of the next run.

        // 回收原图缓存
        _cachedOriginalImage?.let { cached ->
            if (!cached.isRecycled && cached !== _selectedImage.value) {
                // Skipped when the cache is the same object as the selected image, as with images
                // loaded at sampleSize 1, because that bitmap is still displayed.
                cached.recycle()
                Log.d(TAG, "♻️ 回收缓存原图")
            }
        }
        _cachedOriginalImage = null

        // 重置UI状态
        _uiState.value = EnlargeUiState.Idle

        // 建议GC回收Bitmap
        System.gc()
    }

    /**
     * 取消正在进行的处理
     * 用户主动停止NCNN/在线API处理任务
     */
    fun cancelProcessing() {
        // Nothing is cancelled unless a run is marked as processing.
        if (!_isProcessing.value) {
            Log.w(TAG, "⚠️ 当前没有正在进行的处理任务")
            return
        }

        Log.i(TAG, "🛑 用户取消处理")

        // 取消NCNN处理器
        activeNcnnProcessor?.cancel()

        // 取消协程任务
        processingJob?.cancel()
        // The native processor is cancelled before the coroutine, and then the handle is cleared.
        // The job's own cleanup then finds a different handle and leaves the new state alone.
        processingJob = null

        // 更新历史记录状态
        currentHistoryId?.let { id ->
            viewModelScope.launch {
                // The id was captured by the enclosing let before currentHistoryId is cleared
                // below, so the CANCELLED update still targets the right entry.
                historyRepository.updateStatus(id, ProcessingStatus.CANCELLED)
            }
            currentHistoryId = null
        }

        // 重置状态
        _isProcessing.value = false
        _processingProgress.value = 0f
        _uiState.value = EnlargeUiState.Idle

        // 建议GC回收临时Bitmap
        System.gc()
    }

    /**
     * ViewModel清理时的资源释放
     * 确保所有后台协程、Native资源、Bitmap都被正确释放
     */
    override fun onCleared() {
        // Runs after viewModelScope has been cancelled. The steps below also stop the native
        // processor and recycle the bitmaps directly.
        super.onCleared()

        // 1. 取消NCNN处理器
        activeNcnnProcessor?.cancel()

        // 2. 取消所有后台协程
        processingJob?.cancel()
        processingJob = null

        // 3. 释放处理器引用
        activeNcnnProcessor = null

        // 4. 回收原图缓存
        _cachedOriginalImage?.let { cached ->
            if (!cached.isRecycled) {
                // Recycled without resetState's identity check. When the cache and the selected
                // image are one object, the isRecycled check below stops a second recycle.
                cached.recycle()
            }
        }
        _cachedOriginalImage = null

        // 5. 回收选中图片
        _selectedImage.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        _selectedImage.value = null

        // 6. 回收处理结果
        _processedBitmap.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        _processedBitmap.value = null

        // 7. 清理前缀为 ncnn_output_ 的临时文件
        try {
            // Deletes every cache file whose name starts with ncnn_output_, whichever run wrote
            // it. listFiles may return null, and any exception is ignored.
            context.cacheDir.listFiles { file ->
                file.name.startsWith("ncnn_output_")
            }?.forEach { it.delete() }
        } catch (e: Exception) {
        }

        Log.i(TAG, "✅ EnlargeViewModel.onCleared: 资源已全部释放")
    }

    /**
     * 用户主动离开在线处理页面
     * 取消UI显示，但不中断服务器处理
     */
    fun leaveOnlineProcessing() {
        if (!_isProcessing.value) {
            return
        }

        Log.i(TAG, "👋 用户离开在线处理页面（服务器继续处理）")

        // 只取消协程任务（停止UI更新），不通知服务器停止
        processingJob?.cancel()
        // Only the coroutine is cancelled. activeNcnnProcessor is not touched, and the history
        // entry keeps its status while its id is simply dropped.
        processingJob = null

        currentHistoryId = null

        // 重置状态为Idle
        _isProcessing.value = false
        _processingProgress.value = 0f
        _uiState.value = EnlargeUiState.Idle
    }

    /**
     * 丢弃处理结果，恢复到初始状态
     */
    fun discardResults() {
        // 保护：处理中不允许丢弃
        if (_isProcessing.value) {
            Log.w(TAG, "⚠️ 处理中不允许丢弃结果")
            return
        }

        Log.d(TAG, "丢弃处理结果，恢复到初始状态")

        // 清理处理结果
        _processedBitmap.value?.let { oldBitmap ->
            if (!oldBitmap.isRecycled) {
                Log.d(TAG, "♻️ 回收旧Bitmap: ${oldBitmap.width}x${oldBitmap.height}, ${oldBitmap.byteCount/1024/1024}MB")
                oldBitmap.recycle()
            }
        }
        // Unlike resetState, this keeps the cached original and the selected image, so the same
        // image can be processed again right away.
        _processedBitmap.value = null
        _processedImageUri.value = null
        processedResultMimeType = "image/jpeg"


        // 重置进度和状态
        _processingProgress.value = 0f
        _uiState.value = EnlargeUiState.Idle

        // 建议GC
        System.gc()
    }

    // ==================== NCNN模型处理实现 ====================

    /**
     * 检查内存压力是否过高
     * @return true 表示内存压力过高，应该减少处理负担
     */
    private fun isMemoryPressureHigh(): Boolean {
        val runtime = Runtime.getRuntime()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        // Share of the heap limit in use. E.g. 410 MB of 512 MB gives 80.08, truncated to 80,
        // which is not yet high; 82% is.
        val memoryUsagePercent = (usedMemory.toFloat() / runtime.maxMemory() * 100).toInt()

        if (memoryUsagePercent > 80) {
            Log.w(TAG, "⚠️ 内存压力高: $memoryUsagePercent%")
            return true
        }
        return false
    }

    /**
     * NCNN处理（GPU加速）
     * - 2x/4x: NCNN 直接放大
     * - 8x: NCNN 4x AI + Lanczos 2x插值
     * 结果写入临时文件后以 URI 形式返回，处理结束后释放NCNN资源
     */
    private fun processWithNCNN(image: Bitmap, options: EnlargerOptions): Flow<ProcessingResult> = flow {
        // Declared outside the try so the finally block can release it on every exit path.
        var processor: NCNNImageProcessor? = null
        try {
            processor = NCNNImageProcessor(context)
            // Published so cancelProcessing and onCleared can cancel the native run.
            activeNcnnProcessor = processor
            val is8x = options.scaleMultiple == ScaleOption.SCALE_8X
            // 8x runs the model at 4x and doubles the result with Lanczos afterwards; 2x and 4x
            // run the model at their own multiplier.
            val ncnnScale = if (is8x) 4 else options.scaleMultiple.multiplier

            emit(ProcessingResult.Progress(0.1f, "初始化NCNN引擎..."))

            // On init failure an Error is emitted and the flow ends, and the finally block still
            // releases the processor.
            if (!processor.initialize(ncnnScale, true)) {
                emit(ProcessingResult.Error(context.getString(R.string.error_init_failed)))
                return@flow
            }

            Log.i(
                TAG,
                if (is8x) "🔥 8x模式: NCNN 4x AI + Lanczos 2x插值"
                else "🔥 ${options.scaleMultiple.displayName}模式: NCNN ${ncnnScale}x AI"
            )

            // NCNN 阶段占用的进度上限（8x 需为 Lanczos 预留进度）
            val maxProgress = if (is8x) 0.8f else 0.9f
            val tileSize = getOptimalTileSize()
            // Tile progress maps into 0.1..maxProgress. For 2x or 4x, 10 of 20 tiles gives
            // 0.5*0.8+0.1 = 0.5; for 8x the same point gives 0.5*0.7+0.1 = 0.45. A step from 34%
            // to 41% enters a new 10% bucket, so it is written even within 50 ms.
            val result = processor.enlargeImage(image, ncnnScale, tileSize = tileSize) { current, total ->
                val progress = current.toFloat() / total * (maxProgress - 0.1f) + 0.1f
                val now = System.currentTimeMillis()
                val currentPercent = (_processingProgress.value * 100).toInt()
                // 节流：超过更新间隔或跨越10%时才更新
                if (now - lastProgressUpdateTime >= progressUpdateInterval ||
                    (progress * 100).toInt() / 10 > currentPercent / 10
                ) {
                    _processingProgress.value = progress
                    lastProgressUpdateTime = now
                }
            }

            val ncnnBitmap = result.getOrNull()
            // An AtomicReference so the Lanczos step and the output writer can take and replace
            // the bitmap that the rest of this flow saves.
            val enlarged = AtomicReference<Bitmap?>(ncnnBitmap)
            if (ncnnBitmap == null) {
                emit(ProcessingResult.Error(context.getString(R.string.error_processing_failed)))
                return@flow
            }

            if (is8x) {
                emit(ProcessingResult.Progress(0.8f, "Lanczos 2x放大中..."))
                Log.i(TAG, "🔍 开始Lanczos 2x: ${ncnnBitmap.width}x${ncnnBitmap.height}")
                val lanczosBitmap = withContext(
                    Dispatchers.Default,
                    Lanczos2xUpscaler(enlarged)
                )
                // A null Lanczos result keeps the 4x bitmap, so the saved output is then half the
                // 8x size in each dimension.
                if (lanczosBitmap == null) {
                    Log.w(TAG, "⚠️ Lanczos 2x失败，使用4x结果")
                } else {
                    // The NCNN output is recycled once Lanczos has replaced it, unless it is the
                    // very input object, which the caller owns.
                    if (ncnnBitmap !== image) {
                        ncnnBitmap.recycle()
                    }
                    enlarged.set(lanczosBitmap)
                    Log.i(TAG, "✅ Lanczos 2x完成: ${lanczosBitmap.width}x${lanczosBitmap.height}")
                }
            }

            emit(ProcessingResult.Progress(0.9f, "保存结果..."))

            val saveStartTime = System.currentTimeMillis()
            // Holds either the non-null NCNN result or the non-null Lanczos result, so it is not
            // null here.
            val finalBitmap = enlarged.get()!!
            // The dimensions are read before the writer runs and are reported as the output size.
            val outputWidth = finalBitmap.width
            val outputHeight = finalBitmap.height
            // Bitmaps with alpha are written as PNG and the rest as JPEG; the chosen type travels
            // in Success.
            val mimeType = if (finalBitmap.hasAlpha()) "image/png" else "image/jpeg"
            val outputUri = withContext(
                Dispatchers.IO,
                NcnnOutputWriter(this@EnlargeViewModel, mimeType, enlarged)
            )
            // Measures only the write step since saveStartTime, not the model run.
            val duration = System.currentTimeMillis() - saveStartTime

            emit(
                ProcessingResult.Success(
                    outputUri,
                    mimeType,
                    duration,
                    ImageSize(image.width, image.height),
                    ImageSize(outputWidth, outputHeight)
                )
            )
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to produce
            // the reduce-resolution message.
            Log.e(TAG, "❌ 内存不足", e)
            emit(ProcessingResult.Error(context.getString(R.string.error_oom_reduce_resolution)))
        } catch (e: Exception) {
            Log.e(TAG, "❌ NCNN处理异常", e)
            emit(ProcessingResult.Error(context.getString(R.string.error_processing_failed)))
        } finally {
            // Runs on success, error and cancellation, and clears activeNcnnProcessor so
            // cancelProcessing and onCleared do not cancel a released processor; a newer run's
            // processor is left in place.
            processor?.release()
            if (activeNcnnProcessor === processor) activeNcnnProcessor = null
            Log.d(TAG, "✅ NCNN资源已清理")
        }
    }.flowOn(Dispatchers.Default)
}
