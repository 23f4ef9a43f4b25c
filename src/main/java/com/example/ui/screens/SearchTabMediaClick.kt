/*
 * Click handler that hands its stored media item to onMediaSelected.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class SearchTabMediaClick(private val onMediaSelected: (MediaContent) -> Unit, private val media: MediaContent) : () -> Unit {
    override fun invoke() {
        onMediaSelected(media)
    }
}
