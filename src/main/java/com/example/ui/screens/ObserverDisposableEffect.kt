/*
 * Unregisters the given lifecycle observer from the owner's lifecycle when the effect is disposed,
 * so it stops receiving lifecycle events afterwards.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposableEffect(
    private val detailLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        detailLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
