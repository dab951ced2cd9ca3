// Stands in for Google Mobile Ads' AdRequest and its Builder. Plain stand-in: carries nothing.
package com.google.android.gms.ads

class AdRequest internal constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
