/*
 * A zero-argument callback that passes its fixed genre string to onOpenGenre.
 */
package com.example.ui.screens

internal class GenreClickAction(
    private val onOpenGenre: (String) -> Unit,
    private val genre: String,
) : () -> Unit {
    override fun invoke() {
        onOpenGenre(genre)
    }
}
