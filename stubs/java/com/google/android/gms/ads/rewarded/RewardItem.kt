// Stands in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.rewarded). Plain
// stand-in.
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val amount: Int
    val type: String
}
