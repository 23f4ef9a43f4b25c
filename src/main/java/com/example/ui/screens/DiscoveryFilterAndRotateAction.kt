/*
 * A no-argument action that marks its section as the selected filter, then rotates the movies.
 */
package com.example.ui.screens

internal class DiscoveryFilterAndRotateAction(
    private val onFilterSelected: (String) -> Unit,
    private val section: String,
    private val onRotateMovies: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onFilterSelected(section)
        onRotateMovies()
    }
}
