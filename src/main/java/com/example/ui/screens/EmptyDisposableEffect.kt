/*
 * A no-op dispose result for effects that have nothing to undo.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
