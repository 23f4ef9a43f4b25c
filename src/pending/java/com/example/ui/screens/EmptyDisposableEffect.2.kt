/*
 * A disposal result with nothing to clean up, so dispose does nothing.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
