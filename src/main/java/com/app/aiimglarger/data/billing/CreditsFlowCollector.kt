/*
 * Turns each Preferences snapshot into a non-negative credit count and emits it to the wrapped Int
 * collector, one value per snapshot.
 */
package com.app.aiimglarger.data.billing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CreditsFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val raw = value[CreditsManager.KEY_CREDITS]
        // Missing or unparsable values fall back to 10 credits
        val credits = if (raw.isNullOrEmpty()) {
            10
        } else {
            try {
                // A stored "-3" becomes 0, while "12" stays 12.
                raw.toInt().coerceAtLeast(0)
            } catch (_: Exception) {
                10
            }
        }
        collector.emit(credits)
    }
}
