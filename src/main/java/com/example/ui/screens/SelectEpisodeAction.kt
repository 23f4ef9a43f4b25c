/*
 * Click handler that passes its fixed episode to the given selection callback.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

class SelectEpisodeAction(
    private val onSelectEpisode: (EpisodeItem) -> Unit,
    private val ep: EpisodeItem
) : () -> Unit {
    override fun invoke() {
        onSelectEpisode(ep)
    }
}
