/*
 * Four helpers each overwrite a given MutableState's string, so Compose recomposes whatever reads
 * that state.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

// Setters for the popup's text states, called from its input callbacks.
private fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Unlike the private setters, this one is internal, so it can be called from anywhere in the
 * module.
 */
internal fun setThirdText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFourthText(state: MutableState<String>, value: String) {
    state.value = value
}
