/*
 * Orders episodes by season number alone, ascending, so episodes from the same season compare
 * equal.
 */
package com.example.data

import com.example.model.EpisodeItem

class EpisodeSeasonComparator : Comparator<EpisodeItem> {
    override fun compare(first: EpisodeItem, second: EpisodeItem): Int {
        return compareValues(first.seasonNumber, second.seasonNumber)
    }
}
