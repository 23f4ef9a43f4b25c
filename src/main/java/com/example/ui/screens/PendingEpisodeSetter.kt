/*
 * Zero-argument callback that, when invoked, hands the captured episode and its pending-episode
 * state holder to `MediaDetailScreen$lambda$21`.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.model.EpisodeItem

internal class PendingEpisodeSetter(
    private val ep: EpisodeItem,
    private val pendingEpisodeState: MutableState<EpisodeItem?>
) : Function0<Unit> {
    override fun invoke() {
        `MediaDetailScreen$lambda$21`(pendingEpisodeState, ep)
    }

}
