// Stands in for Google Mobile Ads' MobileAds (com.google.android.gms.ads). Plain stand-in:
// initialization finishes at once; no ad network is contacted.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {

    /** Reports completion to [listener] at once, on the calling thread. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // The Google Mobile Ads SDK calls back later, once its adapters start; here the call is
        // synchronous.
        listener.onInitializationComplete(object : InitializationStatus {})
    }
}
