/*
 * Orders episodes by season number only; compareValues puts a null before any value.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem
import kotlin.comparisons.compareValues

class EpisodeSeasonComparator : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int = compareValues(o1.seasonNumber, o2.seasonNumber)
}
