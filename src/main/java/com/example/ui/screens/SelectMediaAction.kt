/*
 * Binds one movie to a selection callback so it can run as a no-argument action.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class SelectMediaAction(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val movie: MediaContent
) : Function0<Unit> {
    override fun invoke() {
        onMediaSelected(movie)
    }
}
