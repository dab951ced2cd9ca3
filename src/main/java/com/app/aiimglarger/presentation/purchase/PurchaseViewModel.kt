/*
 * Exposes the billing products, purchase state, ownership status and credit balance to the
 * purchase screen as StateFlows, and turns user actions into calls on BillingManager and
 * PurchaseManager. The flows from the three managers are mirrored through stateIn with a
 * five-second WhileSubscribed timeout, while selection, loading and alert state are held here. On
 * creation it loads products, syncs purchase status and starts two collectors: one re-syncs
 * whenever billing reports CONNECTED, the other picks a default product. Purchase and restore
 * share the loading flag and report their outcomes through the alert message and the
 * close-after-alert flag, which the screen resets with clearAlertMessage.
 */
package com.app.aiimglarger.presentation.purchase

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.app.aiimglarger.R
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.billing.PurchaseState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 购买ViewModel
 * 整合计费管理、购买管理和积分管理
 */
@HiltViewModel
class PurchaseViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val billingManager: BillingManager,
    private val purchaseManager: PurchaseManager,
    private val creditsManager: CreditsManager
) : ViewModel() {

    // 可用产品列表
    val products: StateFlow<List<ProductDetails>> = billingManager.products.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // 购买状态
    val purchaseState: StateFlow<PurchaseState> = billingManager.purchaseState.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        PurchaseState.Idle
    )

    // 是否已购买任何方案
    val hasPurchase: StateFlow<Boolean> = purchaseManager.hasPurchase.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false
    )

    // 购买类型
    val purchaseType: StateFlow<String?> = purchaseManager.purchaseType.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null
    )

    // 当前积分
    val credits: StateFlow<Int> = creditsManager.credits.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        0
    )

    // 当前选中的产品ID
    private val _selectedProductId = MutableStateFlow<String?>(null)
    val selectedProductId: StateFlow<String?> = _selectedProductId.asStateFlow()

    // 显示加载状态
    private val _showLoading = MutableStateFlow(false)
    val showLoading: StateFlow<Boolean> = _showLoading.asStateFlow()

    // Alert提示消息
    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    // 标记Alert关闭后是否需要关闭页面
    private val _closeAfterAlert = MutableStateFlow(false)
    val closeAfterAlert: StateFlow<Boolean> = _closeAfterAlert.asStateFlow()

    init {
        // 初始化时加载产品和同步购买状态
        loadProducts()
        // This sync runs right away, and the connection collector below runs it again on each
        // CONNECTED, so status can be synced more than once.
        syncPurchaseStatus()
        
        // 监听连接状态,连接成功后自动同步购买状态
        viewModelScope.launch {
            billingManager.connectionState.collect { state ->
                if (state == com.app.aiimglarger.data.billing.BillingConnectionState.CONNECTED) {
                    purchaseManager.syncPurchaseStatus()
                }
            }
        }
        
        // 监听产品列表变化,自动选中第一个产品
        viewModelScope.launch {
            // This collector subscribes to products for the ViewModel's whole life, so the
            // WhileSubscribed sharing stays active and products.value stays current for
            // getSelectedProduct.
            products.collect { productList ->
                android.util.Log.d("PurchaseViewModel", "✅ 产品列表更新: ${productList.size}个产品")
                productList.forEach { product ->
                    android.util.Log.d("PurchaseViewModel", "  - ${product.productId}: ${product.name}")
                }
                // A default is only set while nothing is selected, so a later list update never
                // overrides the user's choice; for example, after selectProduct("b"), a new list
                // starting with "a" leaves "b" selected.
                if (productList.isNotEmpty() && _selectedProductId.value == null) {
                    _selectedProductId.value = productList.first().productId
                    android.util.Log.d("PurchaseViewModel", "✅ 默认选中: ${_selectedProductId.value}")
                }
            }
        }
    }

    /**
     * 加载产品信息
     */
    fun loadProducts() {
        viewModelScope.launch {
            android.util.Log.d("PurchaseViewModel", "🔄 开始加载产品...")
            _showLoading.value = true
            billingManager.loadProducts()
            _showLoading.value = false
            android.util.Log.d("PurchaseViewModel", "✅ 产品加载完成")
        }
    }
    
    /**
     * 选中产品
     */
    fun selectProduct(productId: String) {
        _selectedProductId.value = productId
    }
    
    /**
     * 获取选中的产品
     */
    fun getSelectedProduct(): ProductDetails? {
        // Returns null when nothing is selected or the selected ID is not in the current list.
        return products.value.find { it.productId == _selectedProductId.value }
    }

    /**
     * 隐藏加载指示器
     */
    fun dismissLoading() {
        // On a successful launch, purchaseProduct leaves the loading flag on, and this method is
        // the way to turn it off from outside.
        _showLoading.value = false
    }

    /**
     * 购买产品
     */
    fun purchaseProduct(activity: Activity, product: ProductDetails) {
        viewModelScope.launch {
            _showLoading.value = true
            try {
                val launched = billingManager.launchPurchaseFlow(activity, product)
                // Only a failed launch clears loading here; a started flow keeps the indicator on
                // while the result arrives through purchaseState.
                if (!launched) {
                    _showLoading.value = false
                    showAlert(
                        context.getString(R.string.purchase_alert_failed_to_start)
                    )
                }
            } catch (e: Exception) {
                _showLoading.value = false
                // A thrown exception's own message is shown when present, otherwise the generic
                // unknown-error string.
                showAlert(
                    e.message ?: context.getString(R.string.billing_error_unknown)
                )
                android.util.Log.e("PurchaseViewModel", "购买失败", e)
            }
        }
    }

    /**
     * 重置购买状态
     */
    fun resetPurchaseState() {
        billingManager.resetPurchaseState()
    }

    /**
     * 同步购买状态
     */
    fun syncPurchaseStatus() {
        viewModelScope.launch {
            purchaseManager.syncPurchaseStatus()
        }
    }

    /**
     * 恢复购买
     */
    fun restorePurchases() {
        viewModelScope.launch {
            _showLoading.value = true
            val restored = billingManager.restorePurchases()
            _showLoading.value = false

            // A successful restore re-syncs purchase status before alerting, and marks the alert
            // to close the page once it is dismissed.
            if (restored) {
                // 同步购买状态
                purchaseManager.syncPurchaseStatus()
                // 弹出恢复成功Alert
                val successMessage = context.getString(
                    R.string.purchase_alert_restore_succeeded
                )
                showAlert(successMessage, closeAfterDismiss = true)
            } else {
                // 弹出未找到购买Alert
                val message = context.getString(
                    R.string.purchase_alert_no_purchases_found
                )
                showAlert(message)
            }
        }
    }

    /**
     * 清除Alert消息
     */
    fun clearAlertMessage() {
        // The close flag is reset together with the message, so the next alert does not carry over
        // an earlier close request.
        _alertMessage.value = null
        _closeAfterAlert.value = false
    }

    /**
     * 显示Alert消息
     */
    private fun showAlert(message: String, closeAfterDismiss: Boolean = false) {
        // Setting both flags at once replaces any pending alert, including its close behaviour.
        _alertMessage.value = message
        _closeAfterAlert.value = closeAfterDismiss
    }

    override fun onCleared() {
        // Coroutines started in viewModelScope, including both init collectors, are cancelled by
        // the framework when the ViewModel is cleared.
        super.onCleared()
    }
}
