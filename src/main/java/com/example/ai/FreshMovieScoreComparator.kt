/*
 * Ranks media by a freshness score built from trending, featured and rating, highest first.
 */
package com.example.ai

import com.example.model.MediaContent

class FreshMovieScoreComparator<T> : Comparator<MediaContent> {
    override fun compare(a: MediaContent, b: MediaContent): Int {
        // For example, a trending item that is not featured and has rating "7.5" scores 40+0+75 =
        // 115, and an unparsable rating counts as 0.
        val scoreA = (if (a.isTrending) 40 else 0) +
                (if (a.featured) 25 else 0) +
                ((a.rating.toFloatOrNull() ?: 0f) * 10f).toInt()

        val scoreB = (if (b.isTrending) 40 else 0) +
                (if (b.featured) 25 else 0) +
                ((b.rating.toFloatOrNull() ?: 0f) * 10f).toInt()

        return compareValues(scoreB, scoreA)
    }
}
