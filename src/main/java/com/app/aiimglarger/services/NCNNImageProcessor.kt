package com.app.aiimglarger.services

import android.app.ActivityManager
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Process
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * NCNN ImageProcessor.
 *
 * initialize(), enlargeImage() and processImageWithCallback() run on the
 * single-threaded processingDispatcher, so callers can invoke them from any
 * dispatcher (Main/Default/IO).
 *
 * Usage:
 *   processor.initialize()               → withContext(processingDispatcher)
 *   processor.enlargeImage()             → withContext(processingDispatcher)
 *   processor.processImageWithCallback() → withContext(processingDispatcher)
 */
class NCNNImageProcessor(context: Context) {
    /** Tile 级进度回调（由 onTileProgress 转发） */
    @Volatile
    internal var tileProgressCallback: ((Int, Int) -> Unit)? = null

    /**
     * tileProgressCallback is set only while processImageWithCallback is inside its native call,
     * so a call at any other time does nothing.
     */
    fun onTileProgress(current: Int, total: Int) {
        tileProgressCallback?.invoke(current, total)
    }

    /**
     * Held weakly so the processor does not keep the Context alive; initialize() returns false
     * once it has been collected.
     */
    private val contextRef = WeakReference(context)
    /**
     * These flags are written on the processing thread by initialize(), but release() does not
     * switch dispatchers and writes them on whatever thread calls it; currentModelScale 0 means no
     * model is loaded.
     */
    internal var isInitialized = false
    internal var currentModelScale = 0
    private var isUsingVulkanBackend = false
    
    // Asset Manager引用
    private val assetManager: AssetManager = context.assets
    
    companion object {
        private const val TAG = "NCNNImageProcessor"

        private const val ENABLE_VULKAN_BACKEND = true

        /**
         * Long literals keep the product from overflowing: 4L*1024^3 is 4,294,967,296 bytes,
         * whereas the same product in Int arithmetic wraps to 0.
         */
        private const val LOW_RAM_BYTES = 4L * 1024L * 1024L * 1024L

        /**
         * 3 GiB, that is 3,221,225,472 bytes, the cutoff used by isVeryLowRamDevice.
         */
        private const val VERY_LOW_RAM_BYTES = 3L * 1024L * 1024L * 1024L

        /** GPU 推理超时时间（毫秒） */
        internal const val GPU_TIMEOUT_MS = 30_000L

        /**
         * marker is tested as a substring of the lowercased signature, so it must be lowercase;
         * reason is what backendSafetyReason reports for a match.
         */
        private data class RiskRule(
            val marker: String,
            val reason: String
        )

        /**
         * firstOrNull returns the first rule whose marker matches, so list order decides which
         * reason is reported; a match also makes shouldDefaultToOnlineModel return true.
         */
        private val exactRiskRules = listOf(
            RiskRule(
                marker = "mt6855",
                reason = "命中 Google Play 反复出现的 mt6855 Vulkan 崩溃设备，禁用 Vulkan 离线加速"
            ),
            RiskRule(
                marker = "mt6835",
                reason = "命中 Google Play 已出现的 mt6835 Mali/渲染异常设备，禁用 Vulkan 离线加速"
            ),
            RiskRule(
                marker = "mt6897",
                reason = "命中 Google Play 已出现的 mt6897 Mali 渲染异常设备，禁用 Vulkan 离线加速"
            )
        )

        // 单线程推理执行器：后台优先级，8 MB 线程栈
        val processingDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(
                null,
                {
                    // The priority is set inside the thread's own body, so it applies to the
                    // worker thread and not to the caller; the single thread means every
                    // dispatched native call runs after the previous one finishes.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    runnable.run()
                },
                "ncnn-processor",
                8L * 1024L * 1024L
            )
        }.asCoroutineDispatcher()

        /**
         * A load failure is only logged; later external calls then throw UnsatisfiedLinkError,
         * which initialize() and cancel() catch as Throwable.
         */
        init {
            try {
                System.loadLibrary("ncnn_processor")
                Log.i(TAG, "✅ NCNN库加载成功")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "❌ NCNN库加载失败", e)
            }
        }

        /**
         * Fields are joined with single spaces and lowercased; below API 31 the two SoC entries
         * are empty strings, which leaves trailing spaces but no extra text to match.
         */
        private fun deviceSignature(): String {
            return listOf(
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.DEVICE,
                Build.BOARD,
                Build.HARDWARE,
                Build.PRODUCT,
                // The SoC fields exist from Android 12 (API 31) on; before that they stay empty here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else "",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else ""
            ).joinToString(" ").lowercase()
        }

        /**
         * "mediatek" and "mtk" are plain substring tests and match inside longer tokens, while the
         * regex needs word boundaries: "mt6855" matches, but "mt123" (three digits) and "mt123456"
         * (six digits) do not.
         */
        private fun isMediaTekFamily(signature: String): Boolean {
            return signature.contains("mediatek") ||
                signature.contains("mtk") ||
                Regex("""\bmt\d{4,5}\b""").containsMatchIn(signature)
        }

        private fun matchedExactRiskRule(signature: String): RiskRule? {
            return exactRiskRules.firstOrNull { signature.contains(it.marker) }
        }

        private fun isTranssionFamily(signature: String): Boolean {
            return signature.contains("transsion") ||
                signature.contains("tecno") ||
                signature.contains("infinix") ||
                signature.contains("itel")
        }

        /**
         * Release builds report CODENAME "REL"; any other value is treated as a preview system.
         */
        private fun isPreviewSystem(): Boolean {
            val codename = Build.VERSION.CODENAME
            return codename != "REL"
        }

        /**
         * If the service lookup or cast fails, getMemoryInfo is skipped and totalMem keeps its
         * default of 0.
         */
        private fun totalRamBytes(context: Context): Long {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            return memoryInfo.totalMem
        }

        /**
         * The range starts at 1 so an unknown total of 0 returns false; for example, 2.8 GiB
         * returns true and exactly 3 GiB returns false.
         */
        fun isVeryLowRamDevice(context: Context): Boolean {
            val totalRam = totalRamBytes(context)
            return totalRam in 1L until VERY_LOW_RAM_BYTES
        }

        /**
         * Same test with the 4 GiB cutoff, so every device that isVeryLowRamDevice accepts is
         * accepted here too.
         */
        fun shouldPreferBatchCpuSafeMode(context: Context): Boolean {
            val totalRam = totalRamBytes(context)
            return totalRam in 1L until LOW_RAM_BYTES
        }

        /**
         * Any single term rejects the device, including broad ones such as "mali" or any
         * MediaTek-style mt number, not just the exact rule markers.
         */
        private fun isKnownRiskyGpuFamily(signature: String): Boolean {
            return matchedExactRiskRule(signature) != null ||
                isTranssionFamily(signature) ||
                isMediaTekFamily(signature) ||
                signature.contains("exynos") ||
                signature.contains("tensor") ||
                signature.contains("gs101") ||
                signature.contains("gs201") ||
                signature.contains("gs301") ||
                signature.contains("mali") ||
                signature.contains("kirin") ||
                signature.contains("unisoc") ||
                signature.contains("spreadtrum")
        }

        /**
         * Allow-list logic: the deny check runs before the Qualcomm test, so a signature
         * containing both "qcom" and "mali" returns false, and a signature with neither kind of
         * term also returns false.
         */
        fun shouldUseVulkanBackend(): Boolean {
            if (!ENABLE_VULKAN_BACKEND) return false
            val signature = deviceSignature()
            if (isPreviewSystem()) return false
            if (isKnownRiskyGpuFamily(signature)) {
                return false
            }
            return signature.contains("qualcomm") ||
                signature.contains("qcom") ||
                signature.contains("adreno")
        }

        /** 命中精确风险规则的设备默认使用在线模型。 */
        fun shouldDefaultToOnlineModel(): Boolean {
            // Only the three exact markers count here; a device rejected only by the broader
            // family checks still returns false.
            return matchedExactRiskRule(deviceSignature()) != null
        }

        /**
         * True when RAM is under 3 GiB (and known) or when Vulkan is not allowed by
         * shouldUseVulkanBackend.
         */
        fun shouldForceSingleImageOnline(context: Context): Boolean {
            return isVeryLowRamDevice(context) || !shouldUseVulkanBackend()
        }

        /**
         * The order matters: allow-list success wins, then the preview check, then an exact rule's
         * reason; every remaining device, including one that merely lacks a Qualcomm term, gets
         * the generic high-risk text.
         */
        fun backendSafetyReason(): String {
            val rule = matchedExactRiskRule(deviceSignature())
            return when {
                shouldUseVulkanBackend() -> "命中稳定白名单（Qualcomm/Adreno + 正式版系统），允许 Vulkan 离线加速"
                isPreviewSystem() -> "检测到 Android 预览版/Beta 系统，禁用 Vulkan 离线加速"
                else -> rule?.reason
                    ?: "检测到高风险 GPU/SoC，强制使用 CPU 离线模式以避免 Vulkan 闪退"
            }
        }
    }
    
    /** 根据 scale 返回对应的模型文件名 */
    private fun getModelFiles(scale: Int): Pair<String, String> {
        // Any scale other than 4, including 0 or 3, selects the x2 files.
        return when (scale) {
            4 -> Pair("models/x4.param", "models/x4.bin")
            2 -> Pair("models/x2.param", "models/x2.bin")
            else -> Pair("models/x2.param", "models/x2.bin")
        }
    }
    
    /**
     * 初始化NCNN处理器
     * 内部模型文件路径根据 scale 参数自动确定
     *
     * @param scale 超分倍数，2=x2, 4=x4（默认x2）
     */
    suspend fun initialize(scale: Int = 2, useVulkan: Boolean = true): Boolean = withContext(processingDispatcher) {
        // 如果已初始化且模型匹配，跳过
        if (isInitialized && currentModelScale == scale) {
            // The useVulkan argument is not compared here, so a repeat call with the same scale
            // keeps whatever backend was loaded before.
            Log.i(TAG, "✅ ${scale}x模型已加载")
            return@withContext true
        }

        // 模型切换：先清理旧引擎
        if (isInitialized && currentModelScale != scale) {
            Log.i(TAG, "🔄 切换模型: ${currentModelScale}x -> ${scale}x")
            // The old engine is freed before the new model is checked, so if the new load fails no
            // model remains loaded.
            release()
        }

        val context = contextRef.get()
        if (context == null) {
            Log.e(TAG, "❌ Context已被回收")
            return@withContext false
        }

        // 根据 scale 选择对应模型文件
        val (paramPath, binPath) = getModelFiles(scale)

        // A caller can only turn Vulkan off; passing true still yields CPU when the device policy
        // refuses.
        val vulkanEnabled = useVulkan && shouldUseVulkanBackend()
        Log.i(TAG, "========================================")
        Log.i(TAG, "🚀 开始初始化NCNN处理器")
        Log.i(TAG, "模型: ${scale}x")
        Log.i(TAG, "GPU加速: ${if (vulkanEnabled) "启用" else "禁用"}")
        Log.i(TAG, "后端策略: ${backendSafetyReason()}")
        Log.i(TAG, "========================================")
        // Warns only when the caller asked for Vulkan and the device policy turned it down.
        if (useVulkan && !vulkanEnabled) {
            Log.w(TAG, "⚠️ 为避免离线模型闪退，当前设备已禁用 Vulkan，自动降级到 CPU 离线模式")
        }

        try {
            // Both files are probed before nativeInit, so missing assets return false without
            // entering native code.
            val paramExists = checkAssetFile(paramPath)
            val binExists = checkAssetFile(binPath)
            if (!paramExists || !binExists) {
                Log.e(TAG, "❌ 模型文件不存在: param=$paramExists, bin=$binExists")
                Log.e(TAG, "请将 $paramPath 和 $binPath 放入 assets 目录")
                return@withContext false
            }

            val success = nativeInit(assetManager, paramPath, binPath, vulkanEnabled)

            // State changes only on success; on failure isUsingVulkanBackend is cleared, and
            // isInitialized stays false because it is already false on this path whenever
            // release() completed.
            if (success) {
                isInitialized = true
                isUsingVulkanBackend = vulkanEnabled
                currentModelScale = scale
                val gpuInfo = nativeGetGpuInfo()
                Log.i(TAG, "✅ NCNN初始化成功 (${scale}x模型)")
                Log.i(TAG, "GPU信息: $gpuInfo")
                Log.i(TAG, "========================================")
            } else {
                Log.e(TAG, "❌ NCNN初始化失败")
                isUsingVulkanBackend = false
            }
            success
        } catch (e: Throwable) {
            Log.e(TAG, "❌ 初始化异常", e)
            isUsingVulkanBackend = false
            false
        }
    }
    
    /**
     * 超分图片（扩大倍数）
     * @param inputBitmap 输入图片
     * @param scale 扩大倍数
     * @return 超分后的图片
     */
    suspend fun enlargeImage(
        inputBitmap: Bitmap,
        scale: Int = 4,
        enableTileMode: Boolean = true,
        tileSize: Int = 256,
        onProgress: ((Int, Int) -> Unit)? = null
    ): Result<Bitmap> = withContext(
        processingDispatcher,
        NCNNEnlargeBlock(
            scale,
            this,
            inputBitmap,
            enableTileMode,
            tileSize,
            onProgress
        )
    )

    /** Tile 级看门狗，独立于 processing dispatcher 运行。 */
    internal val watchdogScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * release() cancels this job and sets it back to null.
     */
    internal var watchdogJob: Job? = null

    /**
     * 处理图片（兼容旧接口）
     * @param onProgress 进度回调
     * @return 处理后的图片
     */
    suspend fun processImageWithCallback(
        inputBitmap: Bitmap,
        onProgress: (Float) -> Unit = {}
    ): Bitmap? = withContext(processingDispatcher) {
        // Not-initialized, out-of-memory and other errors all produce null, so a caller cannot
        // tell the causes apart from the return value.
        try {
            // 检查初始化状态
            if (!isInitialized || currentModelScale == 0) {
                Log.e(TAG, "❌ processImageWithCallback: 模型未初始化，请先调用 initialize()")
                return@withContext null
            }

            Log.d(TAG, "processImageWithCallback: Starting, bitmap=${inputBitmap.width}x${inputBitmap.height}, scale=$currentModelScale")

            // onProgress only ever receives 0 and 1; per-tile progress goes to the watchdog, not
            // to this callback.
            onProgress(0.0f)
            Log.d(TAG, "processImageWithCallback: About to call nativeEnlargeWithTiles")

            // 最近一次 tile 进度的时间，供看门狗超时判断
            val lastTileTime = AtomicReference<Long?>(System.currentTimeMillis())

            // 启动 tile 级看门狗
            val batchWatchdog = watchdogScope.launch(
                block = BatchTileWatchdog(
                    lastTileTime,
                    this@NCNNImageProcessor
                )
            )

            // 每次 tile 进度回调都刷新看门狗时间戳
            tileProgressCallback = { _, _ ->
                lastTileTime.set(System.currentTimeMillis())
            }

            // The finally block clears the callback and stops the watchdog even when the native
            // call throws, so a stray onTileProgress cannot refresh a stale timestamp; the tile
            // size here is fixed at 256.
            val result = try {
                nativeEnlargeWithTiles(inputBitmap, currentModelScale, 256)
            } finally {
                tileProgressCallback = null
                batchWatchdog.cancel()
            }

            Log.d(TAG, "processImageWithCallback: nativeEnlargeWithTiles returned, result=${result != null}")
            // Reported even when the native call returned null.
            onProgress(1.0f)
            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 内存不足: ${e.message}")
            // After an OutOfMemoryError a collection is requested and null is returned instead of
            // rethrowing.
            System.gc()
            null
        } catch (e: Throwable) {
            Log.e(TAG, "❌ 处理图片异常: ${e.javaClass.simpleName} - ${e.message}", e)
            null
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // If nativeRelease throws an Exception, isInitialized and currentModelScale keep their
        // values and only isUsingVulkanBackend is reset by finally; when nothing is loaded, a call
        // only cancels the watchdog job.
        watchdogJob?.cancel()
        watchdogJob = null
        try {
            if (isInitialized) {
                nativeRelease()
                isInitialized = false
                isUsingVulkanBackend = false
                currentModelScale = 0
                Log.i(TAG, "✅ NCNN资源已释放")
            }
        } catch (e: Exception) {
            Log.e(TAG, "⚠️ 释放资源时出错: ${e.message}")
        } finally {
            isUsingVulkanBackend = false
        }
    }
    
    /**
     * 检查是否已初始化
     */
    fun isReady(): Boolean = isInitialized
    

    /**
     * 检查Assets文件是否存在
     */
    private fun checkAssetFile(filename: String): Boolean {
        return try {
            // use closes the stream right away; any exception, such as a missing file, returns
            // false.
            assetManager.open(filename).use { true }
        } catch (_: Exception) {
            false
        }
    }
    
    // Native方法声明
    private external fun nativeInit(assetManager: AssetManager, paramPath: String, binPath: String, useVulkan: Boolean): Boolean
    /**
     * The bodies of these external functions come from the library loaded in the companion init,
     * and each call throws UnsatisfiedLinkError if that load failed.
     */
    external fun nativeEnlarge(inputBitmap: Bitmap, scale: Int): Bitmap?
    external fun nativeEnlargeWithTiles(inputBitmap: Bitmap, scale: Int, tileSize: Int): Bitmap?
    external fun nativeCancel()
    /**
     * These two are reached only through release() and initialize().
     */
    private external fun nativeRelease()
    private external fun nativeGetGpuInfo(): String

    /**
     * 取消正在进行的分块超分。
     */
    fun cancel() {
        // Errors are ignored so cancel() can be called when nothing is running or the library
        // failed to load.
        try { nativeCancel() } catch (_: Throwable) {}
    }
}
