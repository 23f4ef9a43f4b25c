/*
 * Zero-argument action that passes its stored movie to the selection callback each time it runs.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class SelectMediaActionItem(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val movie: MediaContent
) : Function0<Unit> {
    override fun invoke() {
        onMediaSelected(movie)
    }
}
