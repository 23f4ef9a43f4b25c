/*
 * Click handler bound to one media item, which it passes to onMediaSelected when invoked.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class MoviePosterCarouselClick(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val media: MediaContent
) : Function0<Unit> {
    override fun invoke() {
        onMediaSelected(media)
    }
}
