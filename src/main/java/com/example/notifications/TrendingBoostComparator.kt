/*
 * Sorts media titles so the one with the highest TMDB latest-and-trending boost for the given
 * spotlight comes first.
 */
package com.example.notifications

import com.example.data.TmdbRepository
import com.example.model.MediaContent

/** Orders titles by descending TMDB latest-and-trending boost. */
internal class TrendingBoostComparator(
    private val spotlight: TmdbRepository.TmdbTrendingSpotlight
) : Comparator<MediaContent> {
    /**
     * Passing b's boost before a's reverses the natural order, which gives the descending sort.
     */
    override fun compare(a: MediaContent, b: MediaContent): Int =
        compareValues(
            TmdbRepository.tmdbLatestAndTrendingBoost(b, spotlight),
            TmdbRepository.tmdbLatestAndTrendingBoost(a, spotlight)
        )
}
