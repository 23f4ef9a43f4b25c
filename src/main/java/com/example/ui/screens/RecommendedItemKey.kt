/*
 * Builds each row's lazy-list key by passing its index and row list to the supplied key function.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class RecommendedItemKey(
    private val key: (Int, List<MediaContent>) -> Any,
    private val items: List<List<MediaContent>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
