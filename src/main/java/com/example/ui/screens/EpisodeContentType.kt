/*
 * Turns a lazy-list index into the content type that the caller's function gives the episode
 * stored there.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

class EpisodeContentType(
    private val contentType: (EpisodeItem) -> Any?,
    private val items: List<EpisodeItem>
): (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
