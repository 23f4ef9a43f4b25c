/*
 * Binds one media item to a callback, yielding a no-argument click handler.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class MediaSelectClick(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val media: MediaContent
) : () -> Unit {
    override fun invoke() = onMediaSelected(media)
}
