/*
 * Chip click callback with the same mapping: "All Channels" becomes "All", and other categories
 * pass through unchanged.
 */
package com.example.ui.screens

internal class CategoryChipClick(
    private val onCategorySelected: (String) -> Unit,
    private val category: String
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(
            if (category == "All Channels") "All" else category
        )
    }
}
