/*
 * Clears a shown resize label after 1800 ms; a null label returns at once.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearResizeFeedback(resizeFeedbackText: MutableState<String?>) {
    if (resizeFeedbackText.value != null) {
        delay(1800)
        resizeFeedbackText.value = null
    }
}
