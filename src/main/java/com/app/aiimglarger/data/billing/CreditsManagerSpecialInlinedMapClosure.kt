/*
 * Maps a Preferences flow to an Int flow that runs the source only when collected and passes each
 * snapshot through CreditsFlowCollector.
 */
package com.app.aiimglarger.data.billing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CreditsManagerSpecialInlinedMapClosure(private val flow: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(CreditsFlowCollector(collector))
    }
}
