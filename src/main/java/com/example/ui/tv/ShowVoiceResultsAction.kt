/*
 * A click action for a suggested voice phrase: it passes the phrase to updateQuery with the
 * callback and query state, then reports it in the status message.
 */
package com.example.ui.tv

import androidx.compose.runtime.MutableState

internal class ShowVoiceResultsAction(
    private val phrase: String,
    private val onQueryChanged: (String) -> Unit,
    private val query: MutableState<String>,
    private val voiceStatusMessage: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        updateQuery(onQueryChanged, query, phrase)
        voiceStatusMessage.value = "Showing results for \"$phrase\""
    }
}
