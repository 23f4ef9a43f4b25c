/*
 * Ranks genre-keyed entries by the case-insensitive position of their key in priorityOrder. With
 * the order [Action, Drama], the key "drama" ranks 1. Unknown keys rank 100 and tie with one
 * another.
 */
package com.example.data

import com.example.model.MediaContent

class MoviePrimaryGenrePriorityComparator(
    private val priorityOrder: List<String>
) : Comparator<Map.Entry<String, List<MediaContent>>> {
    override fun compare(
        first: Map.Entry<String, List<MediaContent>>,
        second: Map.Entry<String, List<MediaContent>>
    ): Int {
        return compareValues(
            rank(first.key),
            rank(second.key)
        )
    }

    private fun rank(
        key: String
    ): Int {
        val index = priorityOrder.indexOfFirst { it.equals(key, ignoreCase = true) }
        return if (index >= 0) index else 100
    }
}
