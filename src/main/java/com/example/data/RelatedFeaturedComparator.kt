/*
 * Final tie-breaker: once the wrapped comparator ties, items flagged featured or trending move
 * ahead of items with neither flag. Having both flags counts the same as having one.
 */
package com.example.data

import com.example.model.MediaContent

class RelatedFeaturedComparator(
    private val previous: Comparator<MediaContent>
) : Comparator<MediaContent> {
    override fun compare(first: MediaContent, second: MediaContent): Int {
        val previousResult = previous.compare(first, second)

        if (previousResult != 0) {
            return previousResult
        }

        return compareValues(isFeaturedOrTrending(second), isFeaturedOrTrending(first))
    }

    private fun isFeaturedOrTrending(
        content: MediaContent
    ): Boolean {
        return content.featured || content.isTrending
    }
}
