/*
 * Keeps one AdMob rewarded video ad ready and grants one credit through CreditsManager when the
 * user earns its reward. Both loadRewardedAd and showRewardedAd first go through
 * ensureSdkInitialized, which starts the SDK after a delay and then queues a load. The held ad
 * lives in rewardedAd, mirrored by two StateFlows that observers can watch. After the ad is
 * dismissed or fails to show, the field is cleared so that a new load can start.
 */
package com.app.aiimglarger.data.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.app.aiimglarger.data.billing.CreditsManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class AdManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val creditsManager: CreditsManager
) {

    companion object {
        private const val TAG = "AdManager"
        private const val REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"
    }

    /**
     * A non-null value means an ad is ready; loadRewardedAd refuses to start another load while it
     * is set.
     */
    private var rewardedAd: RewardedAd? = null
    private var isSdkInitialized = false
    /**
     * While this is true, further init calls return without queuing their onReady, so only the
     * first caller's callback runs when initialization completes.
     */
    private var isSdkInitializing = false
    /**
     * Credit grants run here; SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _isAdLoading = MutableStateFlow(false)
    val isAdLoading: StateFlow<Boolean> = _isAdLoading.asStateFlow()

    private val _isAdAvailable = MutableStateFlow(false)
    val isAdAvailable: StateFlow<Boolean> = _isAdAvailable.asStateFlow()

    /**
     * 初始化 AdMob SDK 并在完成后执行回调
     * 延迟初始化
     */
    private fun ensureSdkInitialized(onReady: (() -> Unit)? = null) {
        if (isSdkInitialized) {
            onReady?.invoke()
            return
        }
        // A second call during initialization drops its callback rather than queuing it.
        if (isSdkInitializing) return

        isSdkInitializing = true
        // 延迟 1.5 秒后在主线程初始化
        mainHandler.postDelayed({
            try {
                MobileAds.initialize(context) { _ ->
                    Log.d(TAG, "✅ AdMob SDK 初始化完成")
                    isSdkInitialized = true
                    isSdkInitializing = false
                    onReady?.invoke()
                }
            } catch (e: Throwable) {
                Log.e(TAG, "❌ AdMob SDK 初始化异常: ${e.message}", e)
                isSdkInitializing = false
                _isAdLoading.value = false
                _isAdAvailable.value = false
            }
        }, 1500)
    }

    /**
     * 加载激励视频广告
     */
    fun loadRewardedAd() {
        // First call: initialization is posted, this method returns early, and the load runs once
        // the SDK finishes. Later calls: the callback loads at once, and the repeated call on the
        // last line returns at the guard because loading is already true.
        ensureSdkInitialized { loadRewardedAdInternal() }
        if (!isSdkInitialized) {
            Log.d(TAG, "⏳ AdMob SDK 尚未完成初始化，延后加载广告")
            return
        }
        loadRewardedAdInternal()
    }

    private fun loadRewardedAdInternal() {
        if (!isSdkInitialized) return
        // Keeps exactly one request or ad at a time, so repeated calls from UI and callbacks are
        // harmless.
        if (_isAdLoading.value || rewardedAd != null) {
            Log.d(TAG, "⚠️ 广告正在加载或已加载")
            return
        }

        _isAdLoading.value = true
        _isAdAvailable.value = false

        val adRequest = AdRequest.Builder().build()

        try {
            // Exactly one of these callbacks ends the loading state, either setting the ad or
            // clearing it.
            RewardedAd.load(context, REWARDED_AD_UNIT_ID, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "✅ 激励视频广告加载成功")
                    rewardedAd = ad
                    _isAdLoading.value = false
                    _isAdAvailable.value = true
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e(TAG, "❌ 激励视频广告加载失败: ${adError.message}")
                    rewardedAd = null
                    _isAdLoading.value = false
                    _isAdAvailable.value = false
                }
            })
        } catch (e: Throwable) {
            Log.e(TAG, "❌ 激励视频广告加载异常: ${e.message}", e)
            rewardedAd = null
            _isAdLoading.value = false
            _isAdAvailable.value = false
        }
    }

    /**
     * 展示激励视频广告
     *
     * @param activity 当前Activity
     * @param onShown 广告显示时的回调
     * @param onRewarded 用户获得奖励时的回调
     * @param onDismissed 广告关闭时的回调
     * @param onFailed 广告展示失败时的回调
     */
    fun showRewardedAd(
        activity: Activity,
        onShown: () -> Unit = {},
        onRewarded: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onFailed: (String) -> Unit = {}
    ) {
        // If the SDK is ready, this first attempts a load, which does nothing when an ad is
        // already held.
        ensureSdkInitialized { loadRewardedAdInternal() }
        if (!isSdkInitialized) {
            onFailed("Ad is initializing")
            return
        }
        if (rewardedAd == null) {
            Log.e(TAG, "❌ 广告未加载")
            onFailed("Ad not ready")
            // 尝试重新加载
            if (!_isAdLoading.value) {
                loadRewardedAd()
            }
            return
        }

        // Set before show so that a dismissal or show failure clears the used ad.
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "📺 广告已显示")
                onShown()
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "📺 广告已关闭")
                // Must be cleared before loadRewardedAd below, or the guard would see the old ad
                // and skip the preload.
                rewardedAd = null
                _isAdAvailable.value = false
                // 预加载下一个广告
                loadRewardedAd()
                onDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "❌ 广告显示失败: ${adError.message}")
                rewardedAd = null
                _isAdAvailable.value = false
                onFailed(adError.message ?: "Ad failed to show")
            }
        }

        try {
            // The listener fires only when the reward is earned, which can come before dismissal.
            rewardedAd?.show(activity) { rewardItem: RewardItem ->
                val rewardAmount = rewardItem.amount
                val rewardType = rewardItem.type

                Log.d(TAG, "🎁 用户获得奖励: $rewardAmount $rewardType")

                // 奖励1个credits
                scope.launch {
                    creditsManager.addCredits(1)
                    val newCredits = creditsManager.getCredits()
                    Log.d(TAG, "💰 Credits增加1，当前: $newCredits")
                }

                onRewarded()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "❌ 广告展示异常: ${e.message}", e)
            rewardedAd = null
            _isAdAvailable.value = false
            onFailed(e.message ?: "Ad failed to show")
        }
    }

    /**
     * 检查广告是否可用
     */
    fun isRewardedAdReady(): Boolean {
        // Reads the field directly; it changes together with isAdAvailable everywhere in this
        // class.
        return rewardedAd != null
    }

    /**
     * 清理资源
     */
    fun destroy() {
        // Dropping the ad lets the next loadRewardedAd start a fresh request.
        rewardedAd = null
        _isAdAvailable.value = false
    }
}
