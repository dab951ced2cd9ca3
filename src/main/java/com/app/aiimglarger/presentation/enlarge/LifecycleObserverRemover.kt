/*
 * Removes a lifecycle observer when the disposable effect that registered it is disposed, so that
 * the observer stops receiving events afterwards.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverRemover(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver
) : DisposableEffectResult { override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer) }
