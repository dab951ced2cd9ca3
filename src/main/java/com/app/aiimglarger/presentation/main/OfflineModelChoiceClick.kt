/*
 * Wraps a click as a no-argument function that, on every invocation, calls chooseOfflineModel with
 * the stored handler, the policy state and the three mutable states.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class OfflineModelChoiceClick(
    private val onClick: Function1<Any?, Any?>,
    private val policyState: State<Any?>,
    private val showModelChooser: MutableState<Any?>,
    private val offlinePrompt: MutableState<Any?>,
    private val pendingModelType: MutableState<Any?>
) : Function0<Any?> {
    override fun invoke(): Any? = chooseOfflineModel(onClick, policyState, showModelChooser, offlinePrompt, pendingModelType)
}
