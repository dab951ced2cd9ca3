// Stands in for Google Mobile Ads' OnInitializationCompleteListener. Plain stand-in.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
