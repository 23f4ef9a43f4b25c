/*
 * Puts items whose main genre or any subgenre equals targetGenre, ignoring case, ahead of the
 * rest. The arguments are swapped because false sorts before true. A blank target makes every item
 * tie.
 */
package com.example.data

import com.example.model.MediaContent

class RelatedGenreComparator(
    private val targetGenre: String
) : Comparator<MediaContent> {
    override fun compare(first: MediaContent, second: MediaContent): Int {
        return compareValues(matches(second), matches(first))
    }

    private fun matches(
        content: MediaContent
    ): Boolean {
        return targetGenre.isNotBlank() && (
            content.genre.equals(targetGenre, ignoreCase = true) ||
                content.subGenres.any { it.equals(targetGenre, ignoreCase = true) }
            )
    }
}
