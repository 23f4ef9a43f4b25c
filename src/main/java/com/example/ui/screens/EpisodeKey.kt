/*
 * Turns a lazy-list index into the key that the caller's function gives the episode at that index.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

class EpisodeKey(
    private val key: (EpisodeItem) -> Any,
    private val items: List<EpisodeItem>
): (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
