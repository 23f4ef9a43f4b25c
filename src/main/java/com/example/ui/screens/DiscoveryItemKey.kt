/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class DiscoveryItemKey(
    private val key: (MediaContent) -> Any,
    private val items: List<MediaContent>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
