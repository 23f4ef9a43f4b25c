/*
 * Uses the given comparator first and breaks ties by episode number, so season 1 episode 3 comes
 * before season 2 episode 1.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem
import kotlin.comparisons.compareValues

class EpisodeSeasonThenEpisodeComparator(
    private val first: Comparator<EpisodeItem>
) : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int {
        val seasonCompare = first.compare(o1, o2)
        if (seasonCompare != 0) return seasonCompare
        return compareValues(o1.episodeNumber, o2.episodeNumber)
    }
}
