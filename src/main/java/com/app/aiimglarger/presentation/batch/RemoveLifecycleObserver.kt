package com.app.aiimglarger.presentation.batch

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the effect leaves the composition. */
class RemoveLifecycleObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * The observer removed here must be the same instance that was added. A different instance is
     * not registered, so removing it would leave the original in place.
     */
    override fun dispose() {
        // Must run on dispose, or the observer stays registered on the lifecycle after this effect
        // has left the composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
