// Stands in for Google Mobile Ads' RewardedAdLoadCallback. Plain stand-in: the two callbacks the
// app overrides.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
