/*
 * Gives every row the same null content type, while reading items[index] still throws for an
 * out-of-range index.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class RecommendedItemContentType(
    private val items: List<List<MediaContent>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
