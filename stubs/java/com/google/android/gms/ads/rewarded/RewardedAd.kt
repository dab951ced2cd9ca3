// Stands in for Google Mobile Ads' RewardedAd (com.google.android.gms.ads.rewarded). Plain
// stand-in: every load succeeds (reported on the main looper), and show() at once reports
// "shown", a reward of 1 "credit" and "dismissed". Nothing is displayed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Reports, in order and before returning: onAdShowedFullScreenContent, the reward (amount 1,
     * type "credit") to [listener], then onAdDismissedFullScreenContent.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // The SDK delivers these later, around the displayed ad; here they arrive before show()
        // returns.
        val callback = fullScreenContentCallback
        callback?.onAdShowedFullScreenContent()
        listener.onUserEarnedReward(object : RewardItem {
            override val amount: Int = 1
            override val type: String = "credit"
        })
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** Posts onAdLoaded with a new ad to the main looper: the load always succeeds. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(RewardedAd()) }
        }
    }
}
