package com.app.aiimglarger.presentation.purchase

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched from the purchase screen to start the billing flow for a product.
internal class LaunchPurchaseFlow(
    private val viewModel: PurchaseViewModel,
    private val act: Activity,
    private val product: ProductDetails
) {
    /**
     * The receiver scope goes unused. The purchase call runs in whichever scope launched this
     * body, and it suspends until purchaseProduct returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The caller only builds this when its context casts to an Activity; without one the
        // purchase is never started.
        viewModel.purchaseProduct(act, product)
    }
}
