/*
 * When the wrapped comparator ties, items whose narrated value equals currentItem's come first.
 * With a null currentItem nothing matches, so the earlier order stays as it is.
 */
package com.example.data

import com.example.model.MediaContent

class RelatedNarratedComparator(
    private val previous: Comparator<MediaContent>,
    private val currentItem: MediaContent?
) : Comparator<MediaContent> {
    override fun compare(first: MediaContent, second: MediaContent): Int {
        val previousResult = previous.compare(first, second)

        if (previousResult != 0) {
            return previousResult
        }

        return compareValues(matches(second), matches(first))
    }

    private fun matches(
        content: MediaContent
    ): Boolean {
        return currentItem != null && content.audioMode == currentItem.audioMode
    }
}
