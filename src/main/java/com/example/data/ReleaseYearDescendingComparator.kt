/*
 * Sorts media newest first by swapping the arguments to compareValues, so a later releaseYear
 * comes ahead of an earlier one.
 */
package com.example.data

import com.example.model.MediaContent

class ReleaseYearDescendingComparator : Comparator<MediaContent> {
    override fun compare(first: MediaContent, second: MediaContent): Int {
        return compareValues(second.releaseYear, first.releaseYear)
    }
}
