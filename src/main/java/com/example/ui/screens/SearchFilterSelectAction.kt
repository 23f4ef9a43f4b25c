/*
 * Writes one fixed category filter into the shared selectedFilter state when invoked, serving as a
 * no-argument click callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchFilterSelectAction(
    private val filter: SearchCategoryFilter,
    private val selectedFilter: MutableState<SearchCategoryFilter>
) : () -> Unit {
    override fun invoke() {
        selectedFilter.value = filter
    }
}
