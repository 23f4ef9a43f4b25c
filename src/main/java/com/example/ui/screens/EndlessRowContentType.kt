/*
 * Gives every endless grid row index the same content type, so all rows share one reuse type.
 */
package com.example.ui.screens

import com.example.model.MediaContent

class EndlessRowContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNCHECKED_CAST")
        val row = items[index] as List<MediaContent>
        return "endless_grid_row"
    }
}
