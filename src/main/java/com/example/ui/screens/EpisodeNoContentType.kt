/*
 * Ignores the item and returns null, which puts every lazy-list item in one content-type group.
 */
package com.example.ui.screens

// Default content type for lazy list items: none.
object EpisodeNoContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
