/*
 * Sets the voice search query: the shared query state takes the new text and the screen's
 * callback is told of it.
 */
package com.example.ui.tv

import androidx.compose.runtime.MutableState

internal fun updateQuery(onQueryChanged: (String) -> Unit, query: MutableState<String>, text: String) {
    query.value = text
    onQueryChanged(text)
}
