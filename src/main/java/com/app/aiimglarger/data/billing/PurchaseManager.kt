/*
 * Keeps the app's purchase state in a DataStore: on construction it copies purchase fields once
 * from the Flutter shared preferences, then exposes flows and suspend readers for the stored flag,
 * date and type. The exposed purchase flag is the stored flag OR'd with the review access
 * manager's batch access flow, while hasActualPurchase reads the stored flag alone.
 * syncPurchaseStatus asks the billing manager for purchases and writes the result through
 * setPurchaseStatus. All writes go through dataStore.edit, so each change is applied as one
 * transaction.
 */
package com.app.aiimglarger.data.billing

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.android.billingclient.api.Purchase
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Singleton
class PurchaseManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val billingManager: BillingManager,
    private val reviewAccessManager: ReviewAccessManager
) {
    private val dataStore: DataStore<Preferences> = context.purchaseDataStore
    /**
     * Scope owned by this singleton; only the migration runs in it, and nothing in this class
     * cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        // The launch returns at once, so the flows and readers may be used before the migration
        // has written its values.
        scope.launch {
            migrateLegacyData()
        }
    }

    /**
     * 从Flutter的SharedPreferences迁移数据到新的DataStore
     * 只在首次运行时执行一次
     */
    private suspend fun migrateLegacyData() {
        // 检查是否已经迁移过数据
        val preferences = dataStore.data.first()
        // A missing flag counts as not migrated, so a fresh install, or a restart after
        // clearAllPurchaseData, goes on to read the Flutter preferences.
        val migrationDone = preferences[KEY_MIGRATION_DONE] ?: false
        if (migrationDone) {
            Log.d(TAG, "✅ 数据已迁移，跳过")
            return
        }

        try {
            val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            // 读取Flutter的购买数据
            val payStatus = flutterPrefs.getBoolean("flutter.isPro", false)
            val payDate = flutterPrefs.getString("flutter.payDate", null)
            val payProId = flutterPrefs.getString("flutter.proId", null)

            // With no Flutter flag, date or product ID there is nothing to copy, so only the done
            // flag is written.
            if (!payStatus && payDate == null && payProId == null) {
                // 没有Flutter数据需要迁移，直接标记为已完成
                dataStore.edit { preferences ->
                    preferences[KEY_MIGRATION_DONE] = true
                }
                Log.d(TAG, "ℹ️ 无Flutter数据需要迁移")
                return
            }

            // The done flag and the copied fields go into one edit, so the fields cannot be stored
            // without the flag, nor the flag without the fields.
            dataStore.edit { preferences ->
                // 标记已迁移
                preferences[KEY_MIGRATION_DONE] = true

                // 迁移购买状态
                preferences[KEY_IS_PURCHASE] = payStatus

                // 迁移购买日期
                if (payDate != null) {
                    preferences[KEY_PURCHASE_DATE] = payDate
                }

                // 迁移产品ID和类型
                if (payProId != null) {
                    // A stored ID such as basic_year.sync becomes basic_year, which contains year
                    // but not month, so the type is Annual; the checks run in order, so an ID
                    // containing both month and year is stored as Monthly.
                    val proIdWithoutSuffix = payProId.removeSuffix(".sync")
                    preferences[KEY_PURCHASE_PRODUCT_ID] = proIdWithoutSuffix
                    preferences[KEY_PURCHASE_TYPE] = when {
                        proIdWithoutSuffix.contains("month") -> "Monthly"
                        proIdWithoutSuffix.contains("year") -> "Annual"
                        proIdWithoutSuffix.contains("forever") -> "Lifetime"
                        else -> "In-App"
                    }
                }
            }

            Log.d(TAG, "📦 成功迁移Flutter购买数据: isPro=$payStatus, proId=$payProId")

        } catch (e: Exception) {
            // The flag is set even after an exception, so a failed migration is not retried on
            // later starts.
            Log.e(TAG, "❌ 数据迁移失败: ${e.message}", e)
            // 失败时也标记为已完成，避免重复尝试
            dataStore.edit { preferences ->
                preferences[KEY_MIGRATION_DONE] = true
            }
        }
    }

    // 获取实际的购买状态（不包含批量处理权限）
    private val actualPurchase: Flow<Boolean> = dataStore.data.map { it[KEY_IS_PURCHASE] ?: false }

    // 获取购买状态（包含批量处理API权限）
    val hasPurchase: Flow<Boolean> = combine(
        actualPurchase,
        reviewAccessManager.hasBatchReviewAccess
    ) { hasDbPurchase, hasBatchAccess ->
        hasDbPurchase || hasBatchAccess
    }

    // 获取购买日期
    val purchaseDate: Flow<String?> = dataStore.data.map { it[KEY_PURCHASE_DATE] }

    // 获取购买类型
    val purchaseType: Flow<String?> = dataStore.data.map { it[KEY_PURCHASE_TYPE] }

    /**
     * 是否已购买（同步版本）
     */
    suspend fun hasPurchase(): Boolean {
        // Takes only the current combined value, batch access included, without waiting for later
        // changes.
        return hasPurchase.first()
    }

    /**
     * 是否已实际购买（同步版本，不包含批量处理权限）
     */
    suspend fun hasActualPurchase(): Boolean {
        return actualPurchase.first()
    }

    /**
     * 能否保存（根据购买状态或余额）
     * @param creditsManager 余额管理器
     */
    suspend fun canSave(creditsManager: CreditsManager): Boolean {
        // Purchasers can always save; everyone else needs a credit count above zero after the
        // toInt conversion.
        return when {
            hasPurchase() -> true  // 已购买，无限制
            else -> creditsManager.getCredits().toInt() > 0  // 检查是否有余额
        }
    }

    /**
     * 设置购买状态
     * @param isPurchased 是否已购买
     * @param productId 产品ID
     * @param purchaseType 购买类型
     * @param purchaseTimeMs 购买时间（毫秒时间戳）
     */
    suspend fun setPurchaseStatus(
        isPurchased: Boolean,
        productId: String? = null,
        purchaseType: String? = null,
        purchaseTimeMs: Long? = null
    ) {
        dataStore.edit { preferences ->
            preferences[KEY_IS_PURCHASE] = isPurchased
            // On purchase the date is always rewritten, falling back to the current time when no
            // purchase time is given, while the product ID and type keep their old values if the
            // arguments are null; on false the flag is stored as false rather than removed.
            if (isPurchased) {
                preferences[KEY_PURCHASE_DATE] = formatPurchaseDateFromPurchaseTime(purchaseTimeMs)
                productId?.let { preferences[KEY_PURCHASE_PRODUCT_ID] = it }
                purchaseType?.let { preferences[KEY_PURCHASE_TYPE] = it }
            } else {
                // 清除购买状态
                preferences.remove(KEY_PURCHASE_DATE)
                preferences.remove(KEY_PURCHASE_PRODUCT_ID)
                preferences.remove(KEY_PURCHASE_TYPE)
            }
        }
    }

    /**
     * 从 Google Play 查询最新的订阅状态并同步到本地
     * @return 是否存在有效订阅；Billing 未连接时返回本地购买状态
     *
     * 查询成功且无订阅 → 才清除本地状态；查询失败 → 直接返回，保留本地状态。
     */
    suspend fun syncPurchaseStatus(): Boolean {
        return try {
            // When billing is not connected the combined local flag is returned, so batch access
            // alone also yields true here.
            if (billingManager.connectionState.value != BillingConnectionState.CONNECTED) {
                Log.d(TAG, "⚠️ Billing未连接，跳过同步，保留本地状态")
                return hasPurchase()
            }

            val purchases = billingManager.queryPurchases()
            // Only a purchase in PURCHASED state carrying one of the three listed product IDs
            // counts; pending purchases and other products are ignored.
            val hasActiveSubscription = purchases.any { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                (purchase.products.contains("ie.subscription.monthly") ||
                        purchase.products.contains("aie.subscription.yearly") ||
                        purchase.products.contains("aie.subscription.lifetime"))
            }

            if (hasActiveSubscription) {
                // Picks the first PURCHASED purchase, which need not be the one matched above; its
                // first product ID, or an empty string, is what gets stored.
                val activePurchase = purchases.firstOrNull { purchase ->
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                if (activePurchase != null) {
                    val productId = activePurchase.products.firstOrNull() ?: ""
                    // These lowercase names are what the lifetime check further down compares
                    // against.
                    val type = when {
                        activePurchase.products.contains("ie.subscription.monthly") -> "monthly"
                        activePurchase.products.contains("aie.subscription.yearly") -> "yearly"
                        activePurchase.products.contains("aie.subscription.lifetime") -> "lifetime"
                        else -> "unknown"
                    }
                    // 传入 Google 返回的真实购买时间，而非每次同步时的当前时间。
                    setPurchaseStatus(true, productId, type, activePurchase.purchaseTime)
                    Log.d(TAG, "✅ 购买状态已同步: $type, 购买时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(activePurchase.purchaseTime))}")
                }
                true
            } else if (billingManager.lastQuerySucceeded) {
                // 查询成功才能判定订阅失效
                val currentPurchaseType = dataStore.data.first()[KEY_PURCHASE_TYPE]

                // The comparison is exact, so only the lowercase lifetime written by this method
                // keeps local state; the capitalized Lifetime from migration does not match and is
                // cleared below.
                if (currentPurchaseType == "lifetime") {
                    // 本地记录为 lifetime，但 API 未返回，保留本地状态
                    Log.w(TAG, "⚠️ Billing查询返回空，但本地记录为lifetime，保留状态（lifetime永不过期）")
                    // Stored data stays untouched here, but the method still reports no active
                    // subscription.
                    false
                } else {
                    // 查询成功但无有效订阅 → 清除本地状态
                    setPurchaseStatus(false)
                    Log.d(TAG, "⚠️ 订阅无效或已过期，状态已清除")
                    false
                }
            } else {
                // 查询失败 → 无法确认，保留本地状态
                Log.w(TAG, "⚠️ 查询失败（非空结果），结果不可信，保留本地状态")
                // When lastQuerySucceeded is false, the stored fields are left as they are and
                // false is returned.
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 同步购买状态失败: ${e.message}", e)
            // Any exception, from billing or from DataStore, yields false; edits already committed
            // before it stay in place.
            false
        }
    }


    /**
     * 清除所有购买数据
     */
    suspend fun clearAllPurchaseData() {
        dataStore.edit { preferences ->
            preferences.remove(KEY_IS_PURCHASE)
            preferences.remove(KEY_PURCHASE_DATE)
            preferences.remove(KEY_PURCHASE_TYPE)
            preferences.remove(KEY_PURCHASE_PRODUCT_ID)
            // Removing the migration flag means the next construction reads the Flutter
            // preferences again and may restore their purchase data.
            preferences.remove(KEY_MIGRATION_DONE)
        }
        Log.d(TAG, "🗑️ 所有购买数据已清除")
    }

    /**
     * Formats with a 24-hour pattern in the device's default locale and time zone; a null time
     * stamps the current moment instead.
     */
    private fun formatPurchaseDateFromPurchaseTime(purchaseTimeMs: Long?): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(purchaseTimeMs ?: System.currentTimeMillis()))

    companion object {
        private const val TAG = "PurchaseManager"

        // The names isPro, payDate and proId match the Flutter keys read during migration, minus
        // their flutter. prefix.
        private val KEY_IS_PURCHASE = booleanPreferencesKey("isPro")
        private val KEY_PURCHASE_DATE = stringPreferencesKey("payDate")
        private val KEY_PURCHASE_TYPE = stringPreferencesKey("purchase_type")
        private val KEY_PURCHASE_PRODUCT_ID = stringPreferencesKey("proId")
        private val KEY_MIGRATION_DONE = booleanPreferencesKey("migration_done")
    }
}
