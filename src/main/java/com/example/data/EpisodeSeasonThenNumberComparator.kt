/*
 * Orders episodes by the wrapped comparator first and, only on a tie, by episode number ascending.
 * Wrapping EpisodeSeasonComparator puts S1E2 before S2E1 and S1E1 before S1E2.
 */
package com.example.data

import com.example.model.EpisodeItem

class EpisodeSeasonThenNumberComparator(
    private val previous: Comparator<EpisodeItem>
) : Comparator<EpisodeItem> {
    override fun compare(first: EpisodeItem, second: EpisodeItem): Int {
        val result = previous.compare(first, second)

        if (result != 0) {
            return result
        }

        return compareValues(first.episodeNumber, second.episodeNumber)
    }
}
