/*
 * Orders genre groups, which are entries mapping a genre name to its items, by where that name
 * first appears in priorityOrder, ignoring case.
 */
package com.example.data

import com.example.model.MediaContent

class GenrePriorityComparator(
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

        // Names missing from the list rank 100, after any listed genre when the list is shorter
        // than that, and they all tie with one another.
        return if (index >= 0) {
            index
        } else {
            100
        }
    }
}
