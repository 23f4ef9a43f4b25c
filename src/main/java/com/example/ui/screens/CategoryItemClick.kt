/*
 * Click callback that forwards its category, passing "All" in place of the "All Channels" label.
 */
package com.example.ui.screens

private class CategoryItemClick(
    private val onCategorySelected: (String) -> Unit,
    private val category: String
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(
            if (category == "All Channels") "All" else category
        )
    }
}
