/*
 * Backs a history detail screen for one record whose id comes from the saved state. On creation it
 * loads the record and publishes its status and result URL. If the result is finished, it starts
 * caching it locally. If the job is still waiting or processing, it polls a remote status check
 * every three seconds for up to five minutes and writes the outcome back to the repository.
 * saveImage copies the result into the shared Pictures collection and charges a credit only after
 * the bytes are written. loadCompareImages decodes a downsampled original and result pair for a
 * comparison view. All screen state is exposed as read-only StateFlows over private mutable ones.
 */
package com.app.aiimglarger.presentation.history

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.OnlineUpscaleService
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 历史记录详情页 ViewModel
 *
 * 功能：
 * - 加载记录详情
 * - 如果记录还在处理中，自动启动轮询检查接口
 * - 支持保存第三方图片到本地
 */
@HiltViewModel
class HistoryDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val historyRepository: HistoryRepository,
    private val onlineUpscaleService: OnlineUpscaleService,
    private val photoAIService: PhotoAIService,
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "HistoryDetailVM"
    }

    // 记录 ID
    val recordId: String = savedStateHandle["recordId"] ?: ""

    // 记录详情
    private val _record = MutableStateFlow<HistoryRecord?>(null)
    /**
     * Stays null until loadRecord finds the record. Polling and local caching later replace it
     * with a whole new HistoryRecord, so collectors see a new object rather than changed fields.
     */
    val record: StateFlow<HistoryRecord?> = _record.asStateFlow()

    // 当前处理中的状态（用于追踪轮询后的实时状态更新）
    private val _currentStatus = MutableStateFlow(ProcessingStatus.WAITING)
    /**
     * Starts as WAITING before the record loads. During polling it is updated before the database
     * and _record, so it can lead them briefly.
     */
    val currentStatus: StateFlow<ProcessingStatus> = _currentStatus.asStateFlow()

    // 当前结果URL（轮询获取到新结果时更新）
    private val _currentResultUrl = MutableStateFlow<String?>(null)
    /**
     * Seeded from the stored record and overwritten when polling reports success. saveImage
     * prefers this value over the record's own resultUrl.
     */
    val currentResultUrl: StateFlow<String?> = _currentResultUrl.asStateFlow()

    // 是否正在轮询
    private val _isPolling = MutableStateFlow(false)
    val isPolling: StateFlow<Boolean> = _isPolling.asStateFlow()

    // 轮询进度（0.0-1.0）
    private val _pollingProgress = MutableStateFlow(0f)
    /**
     * Only ever holds 0, 0.1 while waiting or 0.35 while processing. Success resets it to 0; the
     * failed and cancelled paths leave the last value.
     */
    val pollingProgress: StateFlow<Float> = _pollingProgress.asStateFlow()

    // 处理错误
    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Set only by an unexpected exception in polling and cleared only by clearError.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 保存状态
    enum class SaveState {
        // Saving is set only after both the credit check and the source check pass. NoCredits,
        // Success and Error stay until clearSaveState resets the state to Idle.
        Idle,
        Saving,
        Success,
        NoCredits,
        Error
    }

    private val _saveState = MutableStateFlow(SaveState.Idle)
    val saveState: StateFlow<SaveState> = _saveState.asStateFlow()

    // 对比视图用的预加载 Bitmap（解码在 IO 线程，避免 UI 阻塞）
    private val _compareBitmaps = MutableStateFlow<Pair<Bitmap, Bitmap>?>(null)
    /**
     * The first element is the original and the second is the result. The pair is published only
     * when both decode successfully.
     */
    val compareBitmaps: StateFlow<Pair<Bitmap, Bitmap>?> = _compareBitmaps.asStateFlow()

    // 对比用的真实宽高：Pair<原图(w,h), 结果图(w,h)>
    private val _compareRealSizes = MutableStateFlow<Pair<Pair<Int, Int>, Pair<Int, Int>>?>(null)
    /**
     * Holds the full dimensions read before downsampling, so they can be larger than the bitmaps
     * in compareBitmaps. The original size prefers the record's stored width and height.
     */
    val compareRealSizes: StateFlow<Pair<Pair<Int, Int>, Pair<Int, Int>>?> = _compareRealSizes.asStateFlow()

    // 是否正在加载对比 Bitmap
    private val _isLoadingCompare = MutableStateFlow(false)
    /**
     * Set inside the IO coroutine, not by the caller, and cleared in a finally block so every exit
     * path resets it.
     */
    val isLoadingCompare: StateFlow<Boolean> = _isLoadingCompare.asStateFlow()

    // 轮询协程的 Job，用于防止并发轮询
    private var pollingJob: Job? = null

    /**
     * Loading starts as soon as the ViewModel is built, so the flows fill in without any call from
     * the screen.
     */
    init {
        loadRecord()
    }

    /**
     * 加载记录详情，并判断是否需要轮询
     */
    private fun loadRecord() {
        // If the repository finds no record for recordId, nothing is published, the flows keep
        // their initial values and no polling starts.
        viewModelScope.launch {
            historyRepository.getRecordById(recordId)?.let { record ->
                _record.value = record
                _currentStatus.value = record.status
                _currentResultUrl.value = record.resultUrl

                // 进入详情页时懒加载到本地缓存，避免后续在上下文中查看/下载远程图
                warmLocalResultIfNeeded(record)

                // 如果记录还是 WAITING 或 PROCESSING，启动轮询
                startPollingIfNeeded(record)
            }
        }
    }

    private fun warmLocalResultIfNeeded(record: HistoryRecord) {
        // A local copy counts only if a path is stored and the file still exists on disk, so a
        // deleted cache file triggers re-caching.
        val hasLocalResult = !record.localResultPath.isNullOrBlank() && File(record.localResultPath).exists()
        // Caching happens only for a SUCCESS record that has a remote URL and no usable local
        // file. Every other case returns immediately.
        if (record.status != ProcessingStatus.SUCCESS || record.resultUrl.isNullOrBlank() || hasLocalResult) {
            return
        }

        viewModelScope.launch {
            // _record is replaced only when the repository returns a non-null record. Otherwise
            // the uncached record stays visible.
            historyRepository.cacheResultIfNeeded(record.id, record.resultUrl)
                ?.let { cachedRecord ->
                    _record.value = cachedRecord
                }
        }
    }

    /**
     * 如果记录仍在处理中，启动轮询任务
     */
    private fun startPollingIfNeeded(record: HistoryRecord) {
        // Only WAITING and PROCESSING records are polled. Finished, failed or cancelled records
        // return here.
        if (record.status != ProcessingStatus.WAITING && record.status != ProcessingStatus.PROCESSING) {
            return
        }
        // 防止并发轮询：如果已经有轮询在运行，不再启动新的
        if (pollingJob?.isActive == true) {
            return
        }

        // 根据记录类型判断使用哪个服务的轮询方法
        val isUpscaleRecord = record.type == PhotoAIType.ENLARGER ||
                record.type == PhotoAIType.UPSCALE ||
                record.type == PhotoAIType.BATCH_UPSCALE

        // The mapped number is passed only to photoAIService.checkStatusOnce. Upscale-family
        // records take the onlineUpscaleService branch, so their 0 is never sent. ENHANCE, SHARPEN
        // and FILTER map to 1, RETOUCH maps to 3, and any other type uses its serialNumber.
        val typeInt = when (record.type) {
            PhotoAIType.ENLARGER, PhotoAIType.UPSCALE, PhotoAIType.BATCH_UPSCALE -> 0
            PhotoAIType.ENHANCE, PhotoAIType.SHARPEN, PhotoAIType.FILTER -> 1
            PhotoAIType.RETOUCH -> 3
            else -> record.type.serialNumber
        }

        // The job is kept so the isActive check above can refuse a second loop and onCleared can
        // cancel it.
        pollingJob = viewModelScope.launch {
            _isPolling.value = true
            _pollingProgress.value = 0f
            Log.d(TAG, "▶️ 开始轮询: code=${record.code}")

            try {
                val maxPollingDuration = 300_000L // 5分钟超时
                val startTime = System.currentTimeMillis()

                // Each pass waits before it checks, so the first check comes about 3 s after the
                // start. With a 300000 ms budget and a 3000 ms delay, the loop makes at most about
                // 100 checks, fewer if requests are slow.
                while (System.currentTimeMillis() - startTime < maxPollingDuration) {
                    delay(3000)

                    // The record's code and scaleRadio are read from the record captured at
                    // launch, not from _record.
                    val (status, resultUrl) = if (isUpscaleRecord) {
                        onlineUpscaleService.checkStatusOnce(record.code, record.scaleRadio)
                    } else {
                        photoAIService.checkStatusOnce(record.code, typeInt, record.scaleRadio)
                    }

                    Log.d(TAG, "  轮询结果: status=$status, url=$resultUrl")

                    // A status string not listed here matches no branch, so the loop keeps going
                    // until the time budget runs out.
                    when (status) {
                        "success" -> {
                            // The order is live flows, then the database, then in-memory _record,
                            // then local caching. isPolling is cleared only after caching returns,
                            // so the polling indicator covers the download too.
                            _currentStatus.value = ProcessingStatus.SUCCESS
                            _currentResultUrl.value = resultUrl
                            // 更新数据库和内存状态
                            historyRepository.updateStatus(record.id, ProcessingStatus.SUCCESS, resultUrl)
                            // If _record is still null, the record captured at launch is copied
                            // instead, so the screen always ends up with the SUCCESS state.
                            _record.value = _record.value
                                ?.copy(status = ProcessingStatus.SUCCESS, resultUrl = resultUrl)
                                ?: record.copy(status = ProcessingStatus.SUCCESS, resultUrl = resultUrl)

                            // 后台缓存结果图到本地
                            historyRepository.cacheResultIfNeeded(record.id, resultUrl)
                                ?.let { cachedRecord ->
                                    _record.value = cachedRecord
                                }

                            _isPolling.value = false
                            _pollingProgress.value = 0f
                            Log.d(TAG, "✅ 轮询成功: url=$resultUrl")
                            break
                        }
                        "timeout", "removed" -> {
                            // Both the timeout and removed answers are stored as CANCELLED.
                            // resultUrl and _record are left unchanged here.
                            _currentStatus.value = ProcessingStatus.CANCELLED
                            historyRepository.updateStatus(record.id, ProcessingStatus.CANCELLED)
                            _isPolling.value = false
                            Log.d(TAG, "🗑️ 任务已删除/超时")
                            break
                        }
                        "failed" -> {
                            _currentStatus.value = ProcessingStatus.FAILED
                            historyRepository.updateStatus(record.id, ProcessingStatus.FAILED)
                            _isPolling.value = false
                            Log.d(TAG, "❌ 轮询失败")
                            break
                        }
                        "processing" -> {
                            // Progress is a fixed marker for the phase, not a measured fraction.
                            _currentStatus.value = ProcessingStatus.PROCESSING
                            _pollingProgress.value = 0.35f
                        }
                        "waiting" -> {
                            _currentStatus.value = ProcessingStatus.WAITING
                            _pollingProgress.value = 0.1f
                        }
                    }
                }

                // 超时
                if (_isPolling.value) {
                    // Every break path has already cleared _isPolling, so this runs only when the
                    // loop ran out of time. The status stays at its last polled value and the
                    // database is not updated.
                    _isPolling.value = false
                    Log.w(TAG, "⏰ 轮询 5 分钟超时")
                }
            } catch (e: CancellationException) {
                // Cancellation is absorbed here rather than rethrown, and only the polling flag is
                // reset.
                _isPolling.value = false // 确保协程取消时也清理状态
                Log.d(TAG, "🛑 轮询已取消")
            } catch (e: Exception) {
                _isPolling.value = false // 确保异常时也清理状态
                // A network or repository exception ends the loop for good. A new poll happens
                // only if the record is loaded again.
                _errorMessage.value = e.message ?: "Failed to check status"
                Log.e(TAG, "轮询异常", e)
            }

        }
    }

    /**
     * 保存第三方图片到手机相册。
     *
     * 若已有本地缓存文件则直接从文件复制；否则（第一次加载时后台尚未缓存完成）
     * 边下载边回写到 MediaStore，避免使用 BitmapFactory 对大图全量解码导致 OOM。
     */
    fun saveImage() {
        // Runs on the IO dispatcher because both the file copy and the HTTP download block.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Credits are checked before anything else, so NoCredits is reported without
                // passing through Saving and without creating a MediaStore row.
                if (!purchaseManager.canSave(creditsManager)) {
                    _saveState.value = SaveState.NoCredits
                    return@launch
                }

                val record = _record.value
                // 优先从本地缓存读取（避免网络请求和大图 OOM）
                val cachedFile = record?.localResultPath
                    ?.takeIf { it.isNotBlank() }
                    ?.let(::File)
                    ?.takeIf { it.exists() && it.length() > 0L }

                // A URL found by polling wins over the one stored in the record, which may still
                // be null for a job that just finished.
                val resultUrl = _currentResultUrl.value ?: record?.resultUrl
                // If there is no cached file and no URL, nothing can be saved, so the state goes
                // straight to Error.
                if (cachedFile == null && resultUrl.isNullOrBlank()) {
                    _saveState.value = SaveState.Error
                    return@launch
                }

                _saveState.value = SaveState.Saving

                if (cachedFile != null) {
                    Log.d(TAG, "💾 从本地缓存保存: ${cachedFile.absolutePath}")
                } else {
                    Log.d(TAG, "⬇️ 开始下载并保存（流拷贝，不解码 Bitmap）: $resultUrl")
                }

                // The cached file's name is used to infer the type when it exists. Otherwise the
                // URL is used.
                val sourceKey = cachedFile?.name ?: resultUrl.orEmpty()
                val extension = inferFileExtension(sourceKey)
                val mimeType = inferMimeType(sourceKey)
                val imageValues = ContentValues().apply {
                    // The millisecond timestamp keeps the names of repeated saves distinct.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "aienlarge_${System.currentTimeMillis()}.$extension")
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AIEnlarger")
                    // With IS_PENDING set to 1, the new entry stays hidden from other apps until
                    // the bytes are written and the flag is cleared below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }

                // A null URI means no row was created, so there is nothing to delete and the save
                // ends with Error.
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues)
                if (uri == null) {
                    _saveState.value = SaveState.Error
                    return@launch
                }

                // Both branches stream bytes straight into the MediaStore output and never decode
                // a Bitmap.
                try {
                    if (cachedFile != null) {
                        context.contentResolver.openOutputStream(uri)?.use { output ->
                            cachedFile.inputStream().use { input -> input.copyTo(output) }
                        }
                    } else {
                        val url = URL(resultUrl)
                        val conn = url.openConnection() as HttpURLConnection
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 60_000
                        try {
                            context.contentResolver.openOutputStream(uri)?.use { output ->
                                conn.inputStream.use { input -> input.copyTo(output) }
                            }
                        } finally {
                            conn.disconnect()
                        }
                    }

                    // The values are cleared first so the update changes only the pending flag and
                    // leaves the name, type and path alone.
                    imageValues.clear()
                    imageValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    context.contentResolver.update(uri, imageValues, null, null)
                    // The credit is consumed only after the data is written and published. A
                    // failed save costs nothing.
                    creditsManager.consumeCredit()
                    _saveState.value = SaveState.Success
                    Log.d(TAG, "✅ 保存成功")
                } catch (t: Throwable) {
                    // Any failure after the insert deletes the half-written row, then rethrows so
                    // the outer handler sets Error.
                    context.contentResolver.delete(uri, null, null)
                    throw t
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine cancels normally instead of reporting
                // Error.
                throw e
            } catch (e: Throwable) {
                Log.e(TAG, "保存失败", e)
                _saveState.value = SaveState.Error
            }
        }
    }

    private fun inferFileExtension(source: String): String {
        val cleaned = source.substringBefore('?').substringBefore('#')
        val ext = cleaned.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "png" -> "png"
            "webp" -> "webp"
            else -> "jpg"
        }
    }

    /**
     * The MIME type is derived from the same extension, so the display name and the MIME type
     * always agree.
     */
    private fun inferMimeType(source: String): String = when (inferFileExtension(source)) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    /**
     * 清除保存状态
     */
    fun clearSaveState() {
        _saveState.value = SaveState.Idle
    }

    /**
     * 清除错误消息
     */
    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * 在 IO 线程预解码对比用的原图和结果图 Bitmap。
     * 最长边超过 2048 的图片按比例设置 inSampleSize 缩小解码。
     * @param originalPath 原图本地缓存路径
     * @param resultUrl 结果图远程 URL（用于下载）
     * @param localResultPath 结果图本地缓存路径（可选，比 URL 更快）
     */
    fun loadCompareImages(originalPath: String, resultUrl: String?, localResultPath: String = "") {
        // 防重复加载：如果正在加载则直接返回
        if (_isLoadingCompare.value) return

        // 在 launch 前捕获记录中的原图尺寸
        val currentRecord = _record.value
        // Captured on the calling thread before the launch. Only positive stored dimensions are
        // used; otherwise the real sizes fall back to the decoded bounds.
        val recordOrig = currentRecord?.takeIf { it.originalWidth > 0 && it.originalHeight > 0 }
            ?.let { Pair(it.originalWidth, it.originalHeight) }

        // All decoding and any download run on the IO dispatcher. The results reach the UI only
        // through the flows.
        viewModelScope.launch(Dispatchers.IO) {
            _isLoadingCompare.value = true
            try {
                // 解码原图：首先检查真实宽高，根据图片大小决定压缩比例
                val optionsCheck = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass reads only the dimensions into optionsCheck and allocates no pixels.
                BitmapFactory.decodeFile(originalPath, optionsCheck)
                val rawOrigW = optionsCheck.outWidth
                val rawOrigH = optionsCheck.outHeight

                // 计算压缩比例：最长边超过 2048 时按比例缩小
                val origSampleSize = when {
                    // The longest edge divided by 2048, rounded up, gives the sample size. For
                    // example, a 3000 px edge gives 3000 / 2048 = 1.46, rounded up to 2, so it
                    // decodes at 1500 px. Edges up to 2048 keep size 1.
                    maxOf(rawOrigW, rawOrigH) > 2048 -> ceil(maxOf(rawOrigW, rawOrigH).toFloat() / 2048).toInt().coerceAtLeast(1)
                    else -> 1
                }

                // 解码原图（按计算好的 sampleSize）
                val origOpts = BitmapFactory.Options().apply { inSampleSize = origSampleSize }
                // This may return null for a missing or undecodable file. That is checked only at
                // the end, after the result has been fetched.
                val origBitmap = BitmapFactory.decodeFile(originalPath, origOpts)

                // 读取结果图（优先用本地缓存路径，比 URL 快）
                val resultBytes = if (localResultPath.isNotBlank()) {
                    val resultFile = File(localResultPath).takeIf { it.exists() && it.length() > 0L }
                    // If the local file is missing or empty, the code falls back to the URL. If
                    // the URL is blank as well, the coroutine returns early; the finally block
                    // still clears the loading flag and no bitmaps are published.
                    resultFile?.readBytes()
                        ?: run {
                            // 本地文件无效，回退到 URL 下载
                            if (resultUrl.isNullOrBlank()) return@launch
                            val url = URL(resultUrl)
                            val conn = url.openConnection() as HttpURLConnection
                            conn.connectTimeout = 15_000
                            conn.readTimeout = 60_000
                            try {
                                conn.inputStream.use { it.readBytes() }
                            } finally {
                                conn.disconnect()
                            }
                        }
                } else {
                    // 网络下载
                    if (resultUrl.isNullOrBlank()) return@launch
                    val url = URL(resultUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 60_000
                    try {
                        conn.inputStream.use { it.readBytes() }
                    } finally {
                        conn.disconnect()
                    }
                }

                // 解码结果图为 Bitmap：获取真实宽高，根据图片大小决定压缩比例
                val resultOptsCheck = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Like the original, the result bytes are first read only for their dimensions.
                // The whole file stays in memory as a byte array for the second decode.
                BitmapFactory.decodeByteArray(resultBytes, 0, resultBytes.size, resultOptsCheck)
                val rawResultW = resultOptsCheck.outWidth
                val rawResultH = resultOptsCheck.outHeight

                // 结果图同样按最长边计算压缩比例
                val resultSampleSize = when {
                    // Same rule as for the original. A 9000 px result edge gives 5, which the
                    // decoder rounds down to the power of two 4, so it decodes at 2250 px.
                    maxOf(rawResultW, rawResultH) > 2048 -> ceil(maxOf(rawResultW, rawResultH).toFloat() / 2048).toInt().coerceAtLeast(1)
                    else -> 1
                }

                // 按 sampleSize 解码结果图
                val resultOpts = BitmapFactory.Options().apply { inSampleSize = resultSampleSize }
                val resultBitmap = BitmapFactory.decodeByteArray(resultBytes, 0, resultBytes.size, resultOpts)

                // If either decode fails, nothing is published and any earlier pair and sizes stay
                // as they were.
                if (origBitmap != null && resultBitmap != null) {
                    _compareBitmaps.value = Pair(origBitmap, resultBitmap)
                    // 优先使用记录中的原图尺寸，否则用解码前的真实宽高
                    _compareRealSizes.value = Pair(
                        recordOrig ?: Pair(rawOrigW, rawOrigH),
                        Pair(rawResultW, rawResultH)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are only logged. The screen sees no error state, just no new comparison
                // bitmaps.
                Log.e(TAG, "Failed to load compare images: ${e.message}")
            } finally {
                _isLoadingCompare.value = false
            }
        }
    }

    /**
     * 清除对比 Bitmap（仅重置 StateFlow 为 null，不回收 Bitmap）。
     */
    fun clearCompare() {
        _compareBitmaps.value = null
        _compareRealSizes.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling here stops the loop from making further status checks and repository writes
        // after the screen is gone.
        pollingJob?.cancel()
        // 回收预解码的对比 Bitmap，释放内存
        _compareBitmaps.value?.let { (orig, result) ->
            if (!orig.isRecycled) orig.recycle()
            // Each bitmap is checked before recycling, so one that was already recycled is
            // skipped.
            if (!result.isRecycled) result.recycle()
        }
        // Setting the value to null afterwards keeps any late collector from receiving recycled
        // bitmaps.
        _compareBitmaps.value = null
    }
}
