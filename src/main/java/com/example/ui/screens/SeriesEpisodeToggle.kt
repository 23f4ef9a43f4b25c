/*
 * A click handler that toggles one episode id in a shared set of selected ids.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.EpisodeItem

internal class SeriesEpisodeToggle(
    private val checked: Boolean,
    private val ep: EpisodeItem,
    private val selectedEpIdsState: MutableState<Set<String>>
) : () -> Unit {
    // Removes the episode from the selection when it was checked, otherwise adds it.
    override fun invoke() {
        // checked is fixed when the handler is built, and the state gets a new set. For example,
        // {a,b} with b checked becomes {a}.
        selectedEpIdsState.value =
            if (checked) selectedEpIdsState.value - ep.id
            else selectedEpIdsState.value + ep.id
    }
}
