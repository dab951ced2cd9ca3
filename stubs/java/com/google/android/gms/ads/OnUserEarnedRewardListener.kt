// Stands in for Google Mobile Ads' OnUserEarnedRewardListener. Plain stand-in.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
