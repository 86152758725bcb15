package com.peldafen.sora.ui.plan

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** A disposal handle that just detaches the lifecycle observer. */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition, so the observer stops receiving lifecycle events.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
