/*
 * Cleanup result for a DisposableEffect: when the effect leaves composition or restarts, dispose
 * passes the recognizer, listening flag and partial-transcript states to stopDirectListening.
 */
package com.example.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DirectListeningDisposable(
    private val directRecognizer: MutableState<Any?>,
    private val isListeningDirect: MutableState<Boolean>,
    private val livePartialTranscript: MutableState<String>
) : DisposableEffectResult {

    override fun dispose() {
        stopDirectListening(directRecognizer, isListeningDirect, livePartialTranscript)
    }
}
