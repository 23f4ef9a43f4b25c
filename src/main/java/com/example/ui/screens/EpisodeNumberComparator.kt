/*
 * Orders items by ascending episode number, and both arguments must be EpisodeItem, or the cast
 * throws ClassCastException.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

class EpisodeNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as EpisodeItem).episodeNumber,
            (b as EpisodeItem).episodeNumber
        )
    }
}
