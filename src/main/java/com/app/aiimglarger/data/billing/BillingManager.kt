/*
 * Wraps the Play Billing client in an app-wide singleton that connects when it is built, loads
 * product details and owned purchases, runs the purchase sheet and reports results through three
 * StateFlows. When setup succeeds, loadProducts and then queryPurchases run on an IO scope. A lost
 * connection sets the state to DISCONNECTED and starts connecting again. Purchase results arrive
 * in onPurchasesUpdated, which passes each purchase to handlePurchase and then
 * acknowledgePurchase, and these write the final PurchaseState. queryPurchases, restorePurchases
 * and hasActivePurchase share one query path that also acknowledges pending acknowledgements and
 * records in lastQuerySucceeded whether the result can be trusted.
 */
package com.app.aiimglarger.data.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.app.aiimglarger.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play Billing 管理器
 * 负责处理所有内购相关逻辑
 */
@Singleton
class BillingManager @Inject constructor(
    @ApplicationContext private val context: Context
) : PurchasesUpdatedListener {

    /**
     * loadProducts queries exactly these three IDs and sorts by them, and hasActivePurchase counts
     * only purchases that contain one of them, so adding a product means touching all three
     * places.
     */
    companion object {
        private const val TAG = "BillingManager"

        // 产品 ID
        const val MONTHLY_SUBSCRIPTION = "ie.subscription.monthly"
        const val YEARLY_SUBSCRIPTION = "aie.subscription.yearly"
        const val LIFETIME_PURCHASE = "aie.subscription.lifetime"
    }

    /**
     * One client for the singleton's lifetime, with this class as its listener, so every purchase
     * result reaches onPurchasesUpdated. enablePendingPurchases lets PENDING purchases come back,
     * and handlePurchase maps them to PurchaseState.Pending.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * Moves DISCONNECTED to CONNECTING, then to CONNECTED or back to DISCONNECTED. It is written
     * only by connectToBillingService and its listener.
     */
    private val _connectionState = MutableStateFlow(BillingConnectionState.DISCONNECTED)
    val connectionState: StateFlow<BillingConnectionState> = _connectionState.asStateFlow()

    /**
     * Empty until a load finishes. Each load replaces the whole list, in the order monthly,
     * yearly, lifetime.
     */
    private val _products = MutableStateFlow<List<ProductDetails>>(emptyList())
    val products: StateFlow<List<ProductDetails>> = _products.asStateFlow()

    /**
     * One shared slot for purchase, acknowledgement, restore and error results, so a later write
     * replaces an earlier one. If one update carries a PURCHASED and a PENDING purchase, each is
     * handled in its own coroutine and whichever finishes last sets the value. The slot keeps its
     * value until resetPurchaseState sets Idle.
     */
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    val purchaseState: StateFlow<PurchaseState> = _purchaseState.asStateFlow()

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later launches from
     * callbacks still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Sits after the client, flows and scope because initializers and init blocks run in
     * declaration order, and connectToBillingService uses all of them.
     */
    init {
        connectToBillingService()
    }

    /**
     * 上一次 queryPurchases() 是否成功完成
     * false 代表查询失败（Billing client 未就绪、两类查询都失败或出现异常），本次结果不可信
     */
    @Volatile
    var lastQuerySucceeded = true
        private set

    /**
     * 连接到 Billing 服务
     */
    private fun connectToBillingService() {
        // This early return marks the state CONNECTED but does not reload products or purchases.
        // Those loads happen only in onBillingSetupFinished.
        if (billingClient.isReady) {
            Log.d(TAG, "✅ Billing client已连接")
            _connectionState.value = BillingConnectionState.CONNECTED
            return
        }

        // Observers see CONNECTING from here until the listener reports a result.
        _connectionState.value = BillingConnectionState.CONNECTING

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "✅ Billing服务连接成功")
                    _connectionState.value = BillingConnectionState.CONNECTED
                    // Both calls run in sequence in one coroutine, so products are loaded before
                    // the purchase query (and its acknowledgements) begins.
                    scope.launch {
                        loadProducts()
                        queryPurchases()
                    }
                } else {
                    Log.e(TAG, "❌ Billing服务连接失败: ${billingResult.debugMessage}")
                    // A setup failure does not schedule another attempt. The only other caller of
                    // this method is onBillingServiceDisconnected.
                    _connectionState.value = BillingConnectionState.DISCONNECTED
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "⚠️ Billing服务断开连接，尝试重连...")
                _connectionState.value = BillingConnectionState.DISCONNECTED
                // The reconnect runs on the scope. If the client is already ready it only sets
                // CONNECTED; otherwise a successful setup reloads products and purchases.
                scope.launch { connectToBillingService() }
            }
        })
    }

    /**
     * 加载可用的产品信息
     */
    suspend fun loadProducts() {
        // Moves work to IO whatever thread the caller uses. The early return leaves the current
        // product list unchanged.
        withContext(Dispatchers.IO) {
            if (!billingClient.isReady) {
                Log.e(TAG, "❌ Billing client未连接")
                return@withContext
            }

            // An exception anywhere in this block skips the assignment to _products at the end, so
            // the previous list stays published.
            try {
                // 订阅产品
                val subscriptionProducts = listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(MONTHLY_SUBSCRIPTION)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(YEARLY_SUBSCRIPTION)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )

                // 一次性购买产品
                val inAppProducts = listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(LIFETIME_PURCHASE)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )

                // The two queries are independent, so a failed subscription query still lets the
                // lifetime product load. For example, SUBS fails and INAPP returns OK, so products
                // becomes [lifetime].
                val allProducts = mutableListOf<ProductDetails>()

                // 查询订阅产品
                val subscriptionParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subscriptionProducts)
                    .build()

                // Suspending KTX extension. Its result pairs a BillingResult with a product list
                // that may be null.
                val subscriptionResult = billingClient.queryProductDetails(subscriptionParams)
                if (subscriptionResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A null list adds nothing, and the log then reports 0.
                    subscriptionResult.productDetailsList?.let { allProducts.addAll(it) }
                    Log.d(TAG, "✅ 查询到${subscriptionResult.productDetailsList?.size ?: 0}个订阅产品")
                } else {
                    Log.e(TAG, "❌ 查询订阅产品失败: ${subscriptionResult.billingResult.debugMessage}")
                }

                // 查询一次性购买产品
                val inAppParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(inAppProducts)
                    .build()

                val inAppResult = billingClient.queryProductDetails(inAppParams)
                if (inAppResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    inAppResult.productDetailsList?.let { allProducts.addAll(it) }
                    Log.d(TAG, "✅ 查询到${inAppResult.productDetailsList?.size ?: 0}个一次性购买产品")
                } else {
                    Log.e(TAG, "❌ 查询一次性购买产品失败: ${inAppResult.billingResult.debugMessage}")
                }

                // 按指定顺序排序：月度订阅 -> 年度订阅 -> 一次性购买
                val sortedProducts = allProducts.sortedBy { product ->
                    when (product.productId) {
                        // sortedBy is stable, so any unexpected IDs keep their relative order
                        // after the three known ones. For example, [lifetime, monthly, yearly]
                        // becomes [monthly, yearly, lifetime].
                        MONTHLY_SUBSCRIPTION -> 0
                        YEARLY_SUBSCRIPTION -> 1
                        LIFETIME_PURCHASE -> 2
                        else -> 3
                    }
                }

                // This assignment happens even when both queries failed. An empty result then
                // replaces any list loaded earlier.
                _products.value = sortedProducts
                Log.d(TAG, "✅ 加载了${sortedProducts.size}个产品")

            } catch (e: Exception) {
                Log.e(TAG, "❌ 加载产品失败: ${e.message}", e)
            }
        }
    }

    /**
     * 启动购买流程
     */
    suspend fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails
    ): Boolean = suspendCancellableCoroutine { continuation ->
        if (!billingClient.isReady) {
            // Returns false without showing any UI and records a localized error in purchaseState.
            Log.e(TAG, "❌ Billing client未连接")
            _purchaseState.value = PurchaseState.Error(context.getString(R.string.billing_error_service_not_connected))
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        // If the sheet opens, Loading stays set until onPurchasesUpdated writes the outcome. The
        // Boolean result only says whether the sheet was launched, not whether anything was
        // bought.
        _purchaseState.value = PurchaseState.Loading

        // 构建购买参数
        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()

        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)

        // 如果是订阅产品，需要设置 offer token
        if (productDetails.productType == BillingClient.ProductType.SUBS) {
            // Only the first offer is used, so the order of subscriptionOfferDetails decides which
            // offer and price the user gets. If the list is null or empty, no offer token is set.
            productDetails.subscriptionOfferDetails?.firstOrNull()?.let { offerDetails ->
                productDetailsParamsBuilder.setOfferToken(offerDetails.offerToken)
            }
        }

        productDetailsParamsList.add(productDetailsParamsBuilder.build())

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // 启动购买流程
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        // launchBillingFlow returns at once, so the continuation is resumed exactly once on every
        // path before this block ends.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "✅ 购买流程已启动")
            continuation.resume(true)
        } else {
            Log.e(TAG, "❌ 启动购买流程失败: ${billingResult.debugMessage}")
            _purchaseState.value = PurchaseState.Error(localizeBillingError(billingResult))
            continuation.resume(false)
        }
    }

    /**
     * 监听购买更新
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Called by the billing client for flows started by launchPurchaseFlow. Each reported
        // purchase is handled in its own coroutine.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK code with a null list writes nothing, so purchaseState stays Loading.
                if (purchases != null) {
                    purchases.forEach { purchase ->
                        scope.launch { handlePurchase(purchase) }
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d(TAG, "⚠️ 用户取消购买")
                _purchaseState.value = PurchaseState.Cancelled
            }
            // The refresh below acknowledges any owned purchase that is not yet acknowledged, and
            // acknowledgePurchase then writes Success or Error over AlreadyOwned.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "⚠️ 已经拥有该产品")
                _purchaseState.value = PurchaseState.AlreadyOwned
                // 重新查询已购买的产品
                scope.launch { queryPurchases() }
            }
            else -> {
                Log.e(TAG, "❌ 购买失败: ${billingResult.debugMessage}")
                // Maps every other code through localizeBillingError.
                _purchaseState.value = PurchaseState.Error(localizeBillingError(billingResult))
            }
        }
    }

    /**
     * 处理购买
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            // Purchase states other than PURCHASED and PENDING leave purchaseState unchanged.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // 确认购买（订阅和一次性购买都需要确认）
                if (!purchase.isAcknowledged) {
                    // acknowledgePurchase writes Success or Error itself, so nothing is set here
                    // on that path.
                    acknowledgePurchase(purchase)
                } else {
                    // 已确认过的购买直接通知成功
                    _purchaseState.value = PurchaseState.Success(purchase)
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "⏳ 购买待处理")
                _purchaseState.value = PurchaseState.Pending
            }
        }
    }

    /**
     * 确认购买
     */
    private suspend fun acknowledgePurchase(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // Suspending KTX extension that returns the BillingResult of the acknowledge call.
            val result = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
            // Matches the lifetime ID anywhere in the purchase's product list, so a purchase that
            // contains it counts as lifetime.
            val isLifetime = purchase.products.contains(BillingManager.LIFETIME_PURCHASE)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "✅ 购买已确认${if (isLifetime) "（一次性购买）" else ""}")
                _purchaseState.value = PurchaseState.Success(purchase)
            } else {
                Log.e(TAG, "❌ 确认购买失败: ${result.debugMessage}")
                // Subscriptions that fail to acknowledge report Error. In both cases the purchase
                // stays unacknowledged, and the next queryPurchases tries again.
                if (isLifetime) {
                    // 一次性购买即使确认失败，也视为购买成功
                    Log.w(TAG, "⚠️ lifetime 确认失败但仍发射 PurchaseSuccess，购买已成功")
                    _purchaseState.value = PurchaseState.Success(purchase)
                } else {
                    _purchaseState.value = PurchaseState.Error(context.getString(R.string.billing_error_confirm_failed))
                }
            }
        }
    }

    /**
     * 查询已购买的产品（恢复购买）
     *
     * 依次完成订阅(SUBS)和一次性购买(INAPP)两次查询后再返回合并的结果，
     * 并确认其中尚未确认的购买。
     */
    suspend fun queryPurchases(): List<Purchase> {
        // Besides returning purchases, this can write purchaseState through acknowledgePurchase. A
        // background query at connect time can therefore publish Success.
        return withContext(Dispatchers.IO) {
            if (!billingClient.isReady) {
                Log.e(TAG, "❌ Billing client未连接")
                lastQuerySucceeded = false
                return@withContext emptyList<Purchase>()
            }

            val allPurchases = mutableListOf<Purchase>()

            try {
                var subsSucceeded = false
                var inAppSucceeded = false

                // 查询订阅
                val subscriptionParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()

                // Suspending KTX extension; purchasesList is read only when the code is OK.
                val subscriptionResult = billingClient.queryPurchasesAsync(subscriptionParams)
                if (subscriptionResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    allPurchases.addAll(subscriptionResult.purchasesList)
                    Log.d(TAG, "✅ 查询到${subscriptionResult.purchasesList.size}个订阅")
                    subsSucceeded = true
                } else {
                    Log.e(TAG, "❌ 查询订阅失败: ${subscriptionResult.billingResult.debugMessage}")
                }

                // 查询一次性购买
                val inAppParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()

                val inAppResult = billingClient.queryPurchasesAsync(inAppParams)
                if (inAppResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    allPurchases.addAll(inAppResult.purchasesList)
                    Log.d(TAG, "✅ 查询到${inAppResult.purchasesList.size}个一次性购买")
                    inAppSucceeded = true
                } else {
                    Log.e(TAG, "❌ 查询一次性购买失败: ${inAppResult.billingResult.debugMessage}")
                }

                // 两个查询都失败时结果不可信
                if (!subsSucceeded && !inAppSucceeded) {
                    Log.e(TAG, "❌ 订阅和一次性购买查询全部失败，结果不可信，不清除本地状态")
                    lastQuerySucceeded = false
                    return@withContext emptyList()
                }

                lastQuerySucceeded = true

                Log.d(TAG, "✅ 查询到${allPurchases.size}个已购买产品 (subs=$subsSucceeded, inapp=$inAppSucceeded)")

                // 确认所有未确认的购买
                allPurchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged) {
                        acknowledgePurchase(purchase)
                    }
                }

                allPurchases

            } catch (e: Exception) {
                Log.e(TAG, "❌ 查询购买失败: ${e.message}", e)
                lastQuerySucceeded = false
                emptyList()
            }
        }
    }

    /**
     * 恢复购买
     */
    suspend fun restorePurchases(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // queryPurchases catches its own exceptions, so an empty list here can mean either
                // no purchases or a failed query. lastQuerySucceeded tells the two apart.
                val purchases = queryPurchases()

                if (purchases.isNotEmpty()) {
                    // Written after any Success set by acknowledgements inside the query, so
                    // Restored is the last value. The list can include PENDING purchases because
                    // it is not filtered.
                    _purchaseState.value = PurchaseState.Restored(purchases)
                    Log.d(TAG, "✅ 恢复了${purchases.size}个购买")
                    true
                } else {
                    _purchaseState.value = PurchaseState.Error(context.getString(R.string.billing_error_no_purchases_found))
                    Log.d(TAG, "⚠️ 没有找到购买记录")
                    false
                }

            } catch (e: Exception) {
                Log.e(TAG, "❌ 恢复购买失败: ${e.message}", e)
                _purchaseState.value = PurchaseState.Error(e.message ?: context.getString(R.string.billing_error_unknown))
                false
            }
        }
    }

    /**
     * 将 Billing 错误码映射为本地化的用户友好错误消息
     */
    private fun localizeBillingError(billingResult: BillingResult): String {
        // Connection and network codes share one message and ITEM_UNAVAILABLE has its own. Every
        // other code, including DEVELOPER_ERROR, becomes the unknown-error message.
        return when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.NETWORK_ERROR -> context.getString(R.string.billing_error_service_unavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> context.getString(R.string.billing_error_item_unavailable)
            else -> context.getString(R.string.billing_error_unknown)
        }
    }

    /**
     * 检查是否有有效的订阅或一次性购买
     */
    suspend fun hasActivePurchase(): Boolean {
        // Runs a full queryPurchases, with its acknowledgement side effects on purchaseState. A
        // failed query returns false just like having no purchase, and only PURCHASED entries
        // count.
        return withContext(Dispatchers.IO) {
            val purchases = queryPurchases()
            purchases.any { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                (purchase.products.contains(MONTHLY_SUBSCRIPTION) ||
                 purchase.products.contains(YEARLY_SUBSCRIPTION) ||
                 purchase.products.contains(LIFETIME_PURCHASE))
            }
        }
    }

    /**
     * 重置购买状态
     */
    fun resetPurchaseState() {
        // Only purchaseState is cleared; products and connectionState keep their values.
        _purchaseState.value = PurchaseState.Idle
    }

    /**
     * 断开连接
     */
    fun endConnection() {
        // connectionState is not changed by this call.
        billingClient.endConnection()
        Log.d(TAG, "🔌 Billing连接已关闭")
    }
}
