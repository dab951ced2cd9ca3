/*
 * Stores a batch review access flag that stays false until unlockBatchReviewAccess gets the
 * matching code and writes true to the review DataStore. Callers can watch the flag as a Flow or
 * read its current value once.
 */
package com.app.aiimglarger.data.billing

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class ReviewAccessManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStore = context.reviewAccessDataStore

    /**
     * A missing key means the flag was never unlocked, so it reads as false.
     */
    val hasBatchReviewAccess: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_BATCH_REVIEW_ACCESS] ?: false
    }

    suspend fun hasBatchReviewAccess(): Boolean = hasBatchReviewAccess.first()

    suspend fun unlockBatchReviewAccess(inputCode: String): Boolean {
        val normalizedCode = inputCode.trim()
        // Only outer whitespace is ignored, and the match is case-sensitive. A wrong code returns
        // false without writing anything.
        if (normalizedCode != REVIEW_CODE) return false
        dataStore.edit { prefs ->
            prefs[KEY_BATCH_REVIEW_ACCESS] = true
        }
        return true
    }

    companion object {
        private val KEY_BATCH_REVIEW_ACCESS = booleanPreferencesKey("batch_review_access")
        private const val REVIEW_CODE = "IMG-BATCH-REVIEW-2026"
    }
}
