/*
 * Click handler that passes its stored filter to onSelectFilter when invoked.
 */
package com.example.ui.screens

internal class MovieBoxRankedFilterClick(
    private val onSelectFilter: (String) -> Unit,
    private val filter: String
) : Function0<Unit> {
    override fun invoke() {
        onSelectFilter(filter)
    }
}
