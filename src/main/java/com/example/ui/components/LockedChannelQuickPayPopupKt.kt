/*
 * Four helpers each overwrite a given MutableState's string, so Compose recomposes whatever reads
 * that state.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

// Setters for the popup's text states, called from its input callbacks.
internal fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Internal like the other setters, so it can be called from anywhere in the module.
 */
internal fun setThirdText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setFourthText(state: MutableState<String>, value: String) {
    state.value = value
}
