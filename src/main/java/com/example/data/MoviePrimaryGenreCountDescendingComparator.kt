/*
 * When the wrapped comparator ties, the entry whose list holds more items sorts first. For
 * example, sizes 7 and 3 order the 7-item genre ahead.
 */
package com.example.data

import com.example.model.MediaContent

class MoviePrimaryGenreCountDescendingComparator(
    private val previous: Comparator<Map.Entry<String, List<MediaContent>>>
) : Comparator<Map.Entry<String, List<MediaContent>>> {
    override fun compare(
        first: Map.Entry<String, List<MediaContent>>,
        second: Map.Entry<String, List<MediaContent>>
    ): Int {
        val previousResult = previous.compare(first, second)
        if (previousResult != 0) return previousResult
        return compareValues(second.value.size, first.value.size)
    }
}
