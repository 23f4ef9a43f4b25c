/*
 * Ends in-screen voice listening: the speech recognizer, if one is held, stops and is released,
 * and the listening flag and the partial transcript are cleared.
 */
package com.example.ui.tv

import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState

internal fun stopDirectListening(
    directRecognizer: MutableState<Any?>,
    isListeningDirect: MutableState<Boolean>,
    livePartialTranscript: MutableState<String>
) {
    (directRecognizer.value as? SpeechRecognizer)?.run { stopListening(); destroy() }
    directRecognizer.value = null
    isListeningDirect.value = false
    livePartialTranscript.value = ""
}
