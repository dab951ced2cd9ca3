// Stands in for Google Mobile Ads' FullScreenContentCallback. Plain stand-in: the callbacks the
// app overrides, each doing nothing by default.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
