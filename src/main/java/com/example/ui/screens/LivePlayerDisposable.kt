/*
 * Releases the live player controller when the owning DisposableEffect leaves composition.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.example.player.LivePlayerController

class LivePlayerDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val localCtrl: LivePlayerController
) : DisposableEffectResult {
    override fun dispose() {
        val controller = localCtrl
        // Exceptions from release are swallowed, so cleanup never throws during disposal.
        runCatching { controller.release() }
    }
}
