/*
 * Stores a persisted count of save credits in a Preferences DataStore and exposes it both as a
 * Flow and as one-shot reads. New stores start at 10. Every write goes through dataStore.edit,
 * whose block runs as one read-modify-write, so consumeCredit and addCredits read the current
 * value inside that block instead of calling getCredits. A boolean flag records that the start
 * value was written. getCredits, setCredits and resetCredits set it, and clearAllData removes it.
 */
package com.app.aiimglarger.data.billing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlin.ranges.coerceAtLeast


@Singleton
class CreditsManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStore: DataStore<Preferences> = context.creditsDataStore
    
    companion object {
        /**
         * The count is kept as text, so every reader parses it and must handle a missing or
         * unparseable value.
         */
        internal val KEY_CREDITS = stringPreferencesKey("Credits_v2")
        internal val KEY_CREDITS_INITIALIZED = booleanPreferencesKey("CreditsInitialized_v2")
        private const val INITIAL_CREDITS = 10
        private const val TAG = "CreditsManager"
    }
    
    /**
     * 获取 Credits Flow
     */
    val credits: Flow<Int> = CreditsManagerSpecialInlinedMapClosure(dataStore.data)
    
    /**
     * 获取当前Credits值（异步）
     */
    suspend fun getCredits(): Int {
        val preferences = dataStore.data.first()
        val creditsValue = preferences[KEY_CREDITS]
        val isInitialized = preferences[KEY_CREDITS_INITIALIZED] ?: false
        
        // Only a missing or empty value with the flag unset counts as a first run. Once the flag
        // is set, a missing value still yields 10 but nothing is written.
        return when {
            creditsValue.isNullOrEmpty() && !isInitialized -> {
                // 首次启动，异步初始化credits
                initializeCredits()
                INITIAL_CREDITS
            }
            else -> {
                try {
                    // toInt throws on malformed text, which the catch turns into 10, while a
                    // stored "-3" reads as 0.
                    creditsValue?.toInt()?.coerceAtLeast(0) ?: INITIAL_CREDITS
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Credits数据解析失败，返回初始值", e)
                    INITIAL_CREDITS
                }
            }
        }
    }
    
    /**
     * 初始化Credits - 首次启动时调用
     */
    private suspend fun initializeCredits() {
        dataStore.edit { preferences ->
            if (preferences[KEY_CREDITS_INITIALIZED] != true) {
                preferences[KEY_CREDITS] = INITIAL_CREDITS.toString()
                preferences[KEY_CREDITS_INITIALIZED] = true
                android.util.Log.d(TAG, "🎁 首次启动，初始化credits: $INITIAL_CREDITS")
            }
        }
    }
    
    /**
     * 消耗一个credit
     * @return true=成功消耗, false=credits不足
     */
    suspend fun consumeCredit(): Boolean {
        var success = false
        dataStore.edit { preferences ->
            val creditsValue = preferences[KEY_CREDITS]
            // Missing or unparseable text counts as 10, so a first consume on an empty store
            // writes "9" without setting the flag.
            val currentCredits = creditsValue?.toIntOrNull()?.coerceAtLeast(0) ?: INITIAL_CREDITS
            
            // For example, a stored "3" becomes "2" and the call returns true, while a stored "0"
            // is left as is and the call returns false.
            if (currentCredits > 0) {
                preferences[KEY_CREDITS] = (currentCredits - 1).toString()
                success = true
                android.util.Log.d(TAG, "💸 消耗1个credit，剩余: ${currentCredits - 1}")
            } else {
                android.util.Log.w(TAG, "⚠️ Credits不足，无法扣除")
            }
        }
        return success
    }
    
    /**
     * 添加credits
     */
    suspend fun addCredits(amount: Int) {
        // Zero and negative amounts return without touching the store; otherwise a stored "4" plus
        // 5 is written as "9".
        if (amount <= 0) return
        
        dataStore.edit { preferences ->
            val creditsValue = preferences[KEY_CREDITS]
            val currentCredits = creditsValue?.toIntOrNull()?.coerceAtLeast(0) ?: INITIAL_CREDITS
            
            val newCredits = currentCredits + amount
            preferences[KEY_CREDITS] = newCredits.toString()
            android.util.Log.d(TAG, "➕ 增加${amount}个credits，当前: $newCredits")
        }
    }
    
    /**
     * 检查是否可以保存（VIP或有credits）
     */
    suspend fun canSave(isPurchased: Boolean): Boolean {
        // A purchase short-circuits before any read; otherwise getCredits may perform the
        // first-run write.
        if (isPurchased) return true
        return getCredits() > 0
    }
    
    /**
     * 设置credits
     */
    suspend fun setCredits(amount: Int) {
        // Negative amounts are stored as 0, and the flag is set so a later getCredits does not
        // reinitialize.
        val validAmount = amount.coerceAtLeast(0)
        dataStore.edit { preferences ->
            preferences[KEY_CREDITS] = validAmount.toString()
            preferences[KEY_CREDITS_INITIALIZED] = true
            android.util.Log.d(TAG, "📝 设置credits: $validAmount")
        }
    }
    
    /**
     * 重置为初始值
     */
    suspend fun resetCredits() {
        dataStore.edit { preferences ->
            preferences[KEY_CREDITS] = INITIAL_CREDITS.toString()
            preferences[KEY_CREDITS_INITIALIZED] = true
            android.util.Log.d(TAG, "🔄 重置credits到初始值: $INITIAL_CREDITS")
        }
    }
    
    /**
     * 清除所有数据
     */
    suspend fun clearAllData() {
        dataStore.edit { preferences ->
            preferences.clear()
            android.util.Log.d(TAG, "🗑️ 所有credits数据已清除")
        }
    }
}
