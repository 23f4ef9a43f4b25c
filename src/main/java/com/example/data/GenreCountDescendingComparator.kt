/*
 * Breaks ties from the wrapped comparator by group size, larger groups first. Wrapped around
 * GenrePriorityComparator, the unlisted genres, which all rank 100, end up ordered by how many
 * items they hold.
 */
package com.example.data

import com.example.model.MediaContent

class GenreCountDescendingComparator(
    private val previous: Comparator<Map.Entry<String, List<MediaContent>>>
) : Comparator<Map.Entry<String, List<MediaContent>>> {
    override fun compare(
        first: Map.Entry<String, List<MediaContent>>,
        second: Map.Entry<String, List<MediaContent>>
    ): Int {
        val previousResult = previous.compare(first, second)

        if (previousResult != 0) {
            return previousResult
        }

        return compareValues(second.value.size, first.value.size)
    }
}
