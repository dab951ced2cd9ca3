/*
 * Drives a face-beautify screen: it loads a picture from a URI, makes a preview copy and an export
 * copy, and finds a face once, then applies the current beauty parameters either locally or
 * through an online service. UI flows read the StateFlows, while all writes go through the private
 * or internal MutableStateFlows here and in helper blocks that get this view model. Parameter
 * changes are debounced, and every processing run is stored in processingJob, so a new change, a
 * reset or leaving the page cancels the run before it. Offline processing needs cachedFaceData,
 * which only loadImage fills. Reset restores from beautyOriginalExportImage. Credit checks let
 * purchasers through without using credits.
 */
package com.app.aiimglarger.presentation.beauty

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
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.BeautyState
import com.app.aiimglarger.data.model.FaceData
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.domain.processor.BeautyProcessorNew
import com.app.aiimglarger.domain.service.FaceDetectionService
import com.app.aiimglarger.domain.service.MemoryMonitor
import com.app.aiimglarger.util.ImageUtilsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * 美颜ViewModel
 */
@HiltViewModel
class BeautyViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val beautyProcessor: BeautyProcessorNew,
    private val faceDetectionService: FaceDetectionService,
    internal val imageUtils: ImageUtilsHelper,
    internal val photoAIService: PhotoAIService,
    internal val historyRepository: HistoryRepository,
    internal val memoryMonitor: MemoryMonitor,  // 内存监控服务
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    private val adManager: AdManager
) : ViewModel() {

    companion object {
        /**
         * Log tag shared by every Log call in this class.
         */
        private const val TAG = "BeautyViewModel"
        internal const val username = "android_user"
    }

    // Processing UI state
    internal val _state = MutableStateFlow<BeautyState>(BeautyState.Idle)
    /**
     * One status for the whole screen, written by loading, both processing paths, reset and
     * leaveOnlineProcessing; the latest writer wins.
     */
    val state: StateFlow<BeautyState> = _state.asStateFlow()

    // Beauty parameters
    internal val _parameters = MutableStateFlow(BeautyParameters())
    val parameters: StateFlow<BeautyParameters> = _parameters.asStateFlow()

    // 原始图片
    internal val _originalImage = MutableStateFlow<Bitmap?>(null)
    val originalImage: StateFlow<Bitmap?> = _originalImage.asStateFlow()

    // 比较用原始图片
    private val _compareOriginalImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Only loadImage sets this, to the same bitmap as originalImage, so it keeps the untouched
     * preview for the compare view while previewImage changes with each run.
     */
    val compareOriginalImage: StateFlow<Bitmap?> = _compareOriginalImage.asStateFlow()

    // 预览用图片 (含美颜效果)
    internal val _previewImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Shown result; offline runs replace it, and reset points it back at the originalImage
     * instance.
     */
    val previewImage: StateFlow<Bitmap?> = _previewImage.asStateFlow()

    // 导出用图片 (含美颜效果)
    internal val _exportImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Used first by saveImage and by online processing; reset restores it from
     * beautyOriginalExportImage.
     */
    val exportImage: StateFlow<Bitmap?> = _exportImage.asStateFlow()

    // 是否显示对比
    private val _showCompare = MutableStateFlow(false)
    val showCompare: StateFlow<Boolean> = _showCompare.asStateFlow()

    // 参数更新防抖任务
    private var updateJob: Job? = null

    // 当前处理任务 (用于取消)
    private var processingJob: Job? = null

    // 模型类型(离线/在线)
    internal val _modelType = MutableStateFlow(ModelType.OFFLINE)
    val modelType: StateFlow<ModelType> = _modelType.asStateFlow()

    // 处理进度
    internal val _processingProgress = MutableStateFlow(0f)
    val processingProgress: StateFlow<Float> = _processingProgress.asStateFlow()

    // 在线美颜处理阶段信息
    internal val _processingStage = MutableStateFlow("")
    val processingStage: StateFlow<String> = _processingStage.asStateFlow()

    // 缓存的人脸数据(避免重复检测)
    internal var cachedFaceData: FaceData? = null

    // 当前历史记录ID
    internal var currentHistoryId: String? = null

    // 预览专用 bitmap
    private var livePreviewBitmap: Bitmap? = null
    private var livePreviewJob: Job? = null

    // 美颜前的原始导出图
    internal var beautyOriginalExportImage: Bitmap? = null

    // 美颜处理互斥锁
    private val beautyProcessingMutex = kotlinx.coroutines.sync.Mutex()

    // ========== 积分/广告相关 ==========
    private val _showNoCreditsDialog = MutableStateFlow(false)
    /**
     * Changed only through setShowNoCreditsDialog; nothing in this class sets it on its own.
     */
    val showNoCreditsDialog: StateFlow<Boolean> = _showNoCreditsDialog.asStateFlow()

    /** 广告是否已加载可播放 */
    val isAdAvailable: StateFlow<Boolean> get() = adManager.isAdAvailable

    /** 广告是否正在加载 */
    val isAdLoading: StateFlow<Boolean> get() = adManager.isAdLoading

    /** 播放激励广告 */
    fun showRewardedAd(
        activity: android.app.Activity,
        onShown: () -> Unit = {},
        onRewarded: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onFailed: (String) -> Unit = {}
    ) {
        // Passes the activity and all four callbacks through unchanged, so any callback ordering
        // comes from AdManager.
        adManager.showRewardedAd(activity, onShown, onRewarded, onDismissed, onFailed)
    }

    /** 预加载激励广告 */
    fun preloadRewardedAd() {
        adManager.loadRewardedAd()
    }

    /**
     * Only checks and never spends: a purchase short-circuits to true, otherwise any positive
     * balance passes, e.g. 0 credits gives false and 1 gives true.
     */
    suspend fun canProcess(): Boolean {
        if (purchaseManager.hasPurchase()) return true
        return creditsManager.getCredits() > 0
    }

    /**
     * Purchasers never spend credits; for others the result is whatever
     * CreditsManager.consumeCredit reports, so false means nothing was charged.
     */
    suspend fun consumeCredit(): Boolean {
        if (purchaseManager.hasPurchase()) return true
        return creditsManager.consumeCredit()
    }

    fun setShowNoCreditsDialog(show: Boolean) {
        // The UI calls this with false to dismiss the dialog.
        _showNoCreditsDialog.value = show
    }
    // ================================

    /**
     * 加载图片
     */
    fun loadImage(uri: Uri?) {
        // 防护：URI 为空时不加载
        if (uri == null) {
            // Returns before launching anything, so the state goes straight to Error and never
            // shows Loading.
            Log.w(TAG, "URI为空，无法加载图片")
            _state.value = BeautyState.Error(context.getString(R.string.label_no_image_selected))
            return
        }

        // Steps run in order: memory check, decode, resolution limit, scaling, face detection. A
        // failure at any step ends in one of the catch blocks below.
        viewModelScope.launch {
            try {
                _state.value = BeautyState.Loading

                // The block's result is discarded. Any exception it throws skips decoding and ends
                // up in the catch blocks.
                withContext(Dispatchers.IO, LoadImageMemoryCheck(this@BeautyViewModel))

                // 在IO线程加载原图
                val originalBitmap = withContext(
                    Dispatchers.IO,
                    LoadOriginalBitmap(this@BeautyViewModel, uri)
                ) ?: throw Exception(context.getString(R.string.error_failed_to_load_image))

                // 检查分辨率是否安全
                if (!memoryMonitor.isResolutionSafe(originalBitmap.width, originalBitmap.height)) {
                    // 分辨率过大，报错
                    withContext(Dispatchers.IO, RecycleOriginalBitmap(originalBitmap))

                    // The message gets the decoded width, height and the SAFE_DIMENSION_LIMIT
                    // constant. No flow is updated, so images from an earlier load stay visible.
                    _state.value = BeautyState.Error(
                        context.getString(R.string.error_image_too_large, originalBitmap.width, originalBitmap.height, MemoryMonitor.SAFE_DIMENSION_LIMIT))
                    return@launch
                }

                // 预检查内存安全性(预览阶段用1024×1024预估)
                val previewEstimate = memoryMonitor.checkResolutionMemorySafety(1024, 1024)
                // Both estimates are only logged; they never stop the load, unlike the resolution
                // check above.
                val exportEstimate = memoryMonitor.checkResolutionMemorySafety(2048, 2048)

                Log.d(TAG, "📸 原图: ${originalBitmap.width}x${originalBitmap.height}")
                Log.d(TAG, "💾 预览内存预估: ${previewEstimate.estimatedMemoryMB}MB, 可用: ${previewEstimate.availableMemoryMB}MB")
                Log.d(TAG, "💾 导出内存预估: ${exportEstimate.estimatedMemoryMB}MB, 可用: ${exportEstimate.availableMemoryMB}MB")

                // 创建预览图片和导出图（IO 线程）
                val (previewImage, exportImage) = withContext(
                    Dispatchers.IO,
                    ScalePreviewAndExport(originalBitmap)
                )

                // 创建预览专用 bitmap（IO 线程，from previewImage）
                livePreviewBitmap = withContext(Dispatchers.IO, ScaleLivePreview(previewImage))

                // 更新UI状态（主线程）
                _originalImage.value = previewImage
                // originalImage, compareOriginalImage and previewImage now hold the same bitmap
                // instance. onCleared depends on this sharing to avoid recycling it twice.
                _compareOriginalImage.value = previewImage
                _previewImage.value = previewImage
                _exportImage.value = exportImage
                // Keeps the unprocessed export so that resetParameters and later offline runs can
                // start again from the clean copy.
                beautyOriginalExportImage = exportImage

                // 执行人脸检测(使用预览图片)
                Log.d(TAG, "🔍 开始人脸检测...")
                // Detection runs on the smaller preview, and its face coordinates are later used
                // with that preview in applyOfflineBeauty.
                val faces = faceDetectionService.detectFaces(previewImage!!)

                if (faces.isNotEmpty()) {
                    // 缓存第一个人脸数据
                    cachedFaceData = faces.first()
                    // With several faces, e.g. 3, only faces.first() is kept and the other two are
                    // ignored by all later processing.
                    Log.d(TAG, "检测到 ${faces.size} 个人脸，使用第一个人脸数据")
                    _state.value = BeautyState.Idle
                } else {
                    Log.w(TAG, "没有检测到人脸")
                    cachedFaceData = null
                    // The images stay loaded, but with no cached face every later offline run
                    // stops with the face-detection-required error.
                    _state.value = BeautyState.Error(context.getString(R.string.error_face_not_detected))
                }

            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "❌ 加载图片OOM", e)
                // Asks for a collection after the failed allocation, then reports a message
                // telling the user to pick a smaller image.
                System.gc()  // 尝试触发垃圾收集
                _state.value = BeautyState.Error(
                    context.getString(R.string.error_oom_use_smaller_image)
                )
            } catch (e: Exception) {
                // This also catches the exception thrown when decoding returns null, so its
                // message becomes the shown error.
                Log.e(TAG, "加载图片失败", e)
                _state.value = BeautyState.Error(
                    e.message ?: context.getString(R.string.error_failed_to_load_image)
                )
            }
        }
    }

    /**
     * 更新美颜参数（参数更新不立即触发处理）
     */
    fun updateParameter(update: (BeautyParameters) -> BeautyParameters) {
        // The new value is stored at once so sliders reflect it, while the expensive processing
        // waits for the debounce below.
        _parameters.value = update(_parameters.value)

        // 取消之前的任务
        processingJob?.cancel()
        // Cancelling both means a run with stale values stops and the 300 ms window restarts. For
        // example, three changes 100 ms apart cause a single run 300 ms after the last one.
        updateJob?.cancel()

        // 统一防抖策略：300ms 防抖，避免频繁触发处理
        // 用户停止拖动后才响应
        updateJob = viewModelScope.launch {
            delay(300)
            // applyBeautyEffects reads _parameters.value when it runs, so it always uses the
            // latest values rather than the values at the time of the first change.
            applyBeautyEffects()
        }
    }

    /**
     * 切换模型类型
     */
    fun setModelType(type: ModelType) {
        // Nothing is reprocessed here; the new type takes effect the next time applyBeautyEffects
        // is called.
        _modelType.value = type
    }

    /**
     * 应用美颜效果
     *
     * 根据当前模型类型调用对应的美颜API：
     * - OFFLINE: 使用本地算法处理
     * - ONLINE: 通过API调用在线模型处理
     */
    fun applyBeautyEffects() {
        // 根据模型类型选择处理方式
        when (_modelType.value) {
            // Both branches cancel the previous processingJob themselves, so switching the model
            // type between runs cannot leave two runs writing state.
            ModelType.OFFLINE -> applyOfflineBeauty()
            ModelType.ONLINE -> applyOnlineBeauty()
        }
    }

    /**
     * 使用离线模型应用美颜效果(本地算法)
     * 在后台线程执行耗时操作
     */
    private fun applyOfflineBeauty() {
        // Offline work starts from the preview-size originalImage, not the export copy. Without a
        // loaded image this returns silently and the state is left unchanged.
        val original = _originalImage.value ?: return

        // 取消之前的处理任务
        processingJob?.cancel()

        processingJob = viewModelScope.launch {
            try {
                // 检查内存警告
                if (memoryMonitor.isMemoryWarning()) {
                    Log.w(TAG, "⚠️ 内存警告，清理缓存后继续")
                    // Processing continues after the cache is cleared; the warning only frees
                    // memory and does not abort the run.
                    beautyProcessor.clearCache()
                }

                // Set by loadImage only; if it is null, processing stops with an error before any
                // Processing state is shown.
                val faceData = cachedFaceData
                    ?: run {
                        Log.w(TAG, "没有人脸数据，无法应用美颜效果")
                        _state.value = BeautyState.Error(context.getString(R.string.error_face_detection_required))
                        return@launch
                    }

                Log.d(TAG, "应用离线美颜效果，参数: ${_parameters.value}")
                _state.value = BeautyState.Processing(0f)

                // 在后台线程执行耗时的图像处理
                val resultBitmap = withContext(
                    Dispatchers.Default,
                    ApplyOfflineBeautyToPreview(this@BeautyViewModel, original, faceData)
                )

                // The processed preview is published before the export work, so the user sees the
                // result while the larger copy is still being processed.
                Log.d(TAG, "✅ 美颜处理完成: ${resultBitmap.width}x${resultBitmap.height}")

                // 更新UI（预览和导出都更新）
                _previewImage.value = resultBitmap

                // 同步更新导出图
                val exportBitmap = beautyOriginalExportImage
                // Reference inequality means a separate export bitmap exists, so the full-size
                // copy is processed from its clean version along with the preview result.
                // Otherwise the preview result doubles as the export image.
                if (exportBitmap != null && exportBitmap !== original) {
                    withContext(
                        Dispatchers.Default,
                        ApplyOfflineBeautyToExport(this@BeautyViewModel, exportBitmap, faceData, resultBitmap)
                    )
                } else {
                    _exportImage.value = resultBitmap
                }

                // Success is reported only after both preview and export work have finished.
                _state.value = BeautyState.Success(resultBitmap)

            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "内存不足", e)
                // Unlike the load path, this asks the user to reload the image and does not
                // request a collection.
                _state.value = BeautyState.Error(context.getString(R.string.error_oom_reload_image))
            } catch (e: Exception) {
                // Cancellation arrives here whenever a new parameter change, a reset or a page
                // leave cancels processingJob. It is logged only and leaves the state alone, so the
                // newer job's state is not overwritten by an error.
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "应用美颜效果失败", e)
                    _state.value = BeautyState.Error(
                        e.message ?: context.getString(R.string.error_processing_failed)
                    )
                } else {
                    Log.d(TAG, "离线美颜处理已取消")
                }
            }
        }
    }

    /**
     * 使用在线模型应用美颜效果
     */
    private fun applyOnlineBeauty() {
        // Online processing prefers the larger export bitmap and falls back to the preview. With
        // neither, nothing is cancelled or started.
        val original = _exportImage.value ?: _originalImage.value ?: return

        // 取消之前的处理任务
        processingJob?.cancel()

        // The block gets the source bitmap and this view model. Storing the job lets parameter
        // changes, reset and leaveOnlineProcessing cancel it.
        processingJob = viewModelScope.launch(block = RunOnlineBeauty(original, this))
    }

    /**
     * 应用美颜效果（旧版）
     */
    @Deprecated("使用 applyBeautyEffects() 代替", ReplaceWith("applyBeautyEffects()"))
    private fun applyBeautyEffectsOld() {
        val original = _originalImage.value ?: return

        viewModelScope.launch {
            try {
                _state.value = BeautyState.Processing(0.5f)

                // 使用缓存的人脸数据
                val faceData = cachedFaceData
                if (faceData == null) {
                    Log.w(TAG, "没有人脸数据，无法应用美颜效果")
                    _state.value = BeautyState.Error(
                        context.getString(R.string.error_face_detection_required)
                    )
                    return@launch
                }

                Log.d(TAG, "应用美颜效果，参数: ${_parameters.value}")

                // 应用美颜效果(使用FaceData)
                val resultBitmap = beautyProcessor.applyBeautyEffects(
                    original,
                    _parameters.value,
                    faceData
                )

                // 更新结果
                _previewImage.value = resultBitmap
                _state.value = BeautyState.Success(resultBitmap)

            } catch (e: Exception) {
                Log.e(TAG, "应用美颜效果失败", e)
                _state.value = BeautyState.Error(
                    e.message ?: context.getString(R.string.error_processing_failed)
                )
            }
        }
    }

    /**
     * 重置参数
     */
    fun resetParameters() {
        _parameters.value = BeautyParameters()
        // Restores the unprocessed images directly without running the processor. A pending
        // debounce or processing job is cancelled first, so it cannot bring the old effects back.
        updateJob?.cancel()
        processingJob?.cancel()
        // previewImage becomes the same instance as originalImage again, which the identity checks
        // in onCleared depend on.
        _previewImage.value = _originalImage.value
        _exportImage.value = beautyOriginalExportImage
        // Idle also clears any earlier Error or Success state, even though no processing ran.
        _state.value = BeautyState.Idle
    }

    /**
     * 切换对比显示
     */
    fun toggleCompare() {
        // Only flips the flag; no bitmap is touched, since compareOriginalImage already holds the
        // untouched preview.
        _showCompare.value = !_showCompare.value
    }

    /**
     * 保存图片到相册
     *
     * 1. 优先使用 exportImage
     * 2. 回退使用 previewImage
     * 3. 内存警告时先清理缓存
     */
    suspend fun saveImage(): android.net.Uri? {
        // 优先使用导出图
        val bitmap = _exportImage.value ?: _previewImage.value ?: return null

        // 检查内存警告
        if (memoryMonitor.isMemoryWarning()) {
            Log.w(TAG, "⚠️ 内存警告，清理缓存")
            beautyProcessor.clearCache()
            // The cache is cleared before the gallery write so that the bitmap being saved has
            // more memory to work with.
            System.gc()
        }

        // Null is returned both when no image exists and when saving throws, so callers cannot
        // tell these cases apart.
        return try {
            // Saves whichever bitmap was chosen, export first, under a name starting with Beauty_.
            imageUtils.saveBitmapToGallery(bitmap, "Beauty_")
        } catch (e: Exception) {
            Log.e(TAG, "保存图片失败", e)
            null
        }
    }


    /**
     * 用户主动离开在线处理页面
     * 服务器继续处理，客户端取消处理任务
     * 仅在 Processing 状态时响应
     */
    fun leaveOnlineProcessing() {
        // Outside Processing this does nothing, so a finished Success or Error is not replaced by
        // Idle.
        if (_state.value !is BeautyState.Processing) return
        Log.i(TAG, "👋 用户离开在线美颜处理页面（服务器继续处理）")
        // Only local tracking is dropped: the history id, the job and the stage text. Nothing here
        // contacts the service.
        currentHistoryId = null
        processingJob?.cancel()
        processingJob = null
        _processingStage.value = ""
        _state.value = BeautyState.Idle
    }

    /**
     * Jobs are cancelled first, so no coroutine writes a bitmap that is about to be recycled.
     */
    override fun onCleared() {
        super.onCleared()
        // 取消所有任务
        updateJob?.cancel()
        processingJob?.cancel()
        // 清理资源
        beautyProcessor.clearCache()
        // 回收位图
        if (_originalImage.value?.isRecycled == false) {
            _originalImage.value?.recycle()
        }
        // These comparisons skip bitmaps shared with originalImage or previewImage, so an instance
        // shared after load or reset is recycled only once.
        if (_previewImage.value?.isRecycled == false && _previewImage.value != _originalImage.value) {
            _previewImage.value?.recycle()
        }
        if (_exportImage.value?.isRecycled == false && _exportImage.value != _originalImage.value && _exportImage.value != _previewImage.value) {
            _exportImage.value?.recycle()
        }
        // 需要在回收后清空引用
        _originalImage.value = null
        // Clearing the flows stops observers from getting recycled bitmaps; compareOriginalImage
        // and beautyOriginalExportImage are not cleared here.
        _previewImage.value = null
        _exportImage.value = null
        // 清理人脸缓存
        cachedFaceData = null
        // Debug log marking that all jobs are cancelled and bitmaps released for this view model.
        Log.d(TAG, "BeautyViewModel cleared")
    }
}
