// Stands in for Google Mobile Ads' AdError. Plain stand-in: a code and a message.
package com.google.android.gms.ads

open class AdError(
    val code: Int,
    val message: String
)
