/*
 * Sealed, so a when expression over a slot must handle the episode, season-transition and
 * series-end cases before it will compile.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

/**
 * Slots verticais (UI) — bloco por temporada + transições entre temporadas.
 */
sealed interface VerticalDramaSlot {
    data class EpisodeSlot(
        val episode: EpisodeItem,
        /** Posição dentro da temporada exibida. */
        val indexInSeason: Int,
        val totalInSeason: Int
    ) : VerticalDramaSlot

    /**
     * Pairs the two season numbers with the episode that follows the transition.
     */
    data class NextSeasonTransitionSlot(
        val finishedSeason: Int,
        val nextSeason: Int,
        val seriesTitle: String,
        val firstNextEpisode: EpisodeItem
    ) : VerticalDramaSlot

    data class SeriesEndedSlot(
        val seriesTitle: String,
        val finalSeason: Int
    ) : VerticalDramaSlot
}
