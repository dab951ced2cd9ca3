// Stands in for Google Mobile Ads' LoadAdError. Plain stand-in (the stand-in's ads never fail to
// load).
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
