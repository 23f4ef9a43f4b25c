/*
 * A click handler that writes its stored category into the shared selection state when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCategoryAction(
    private val cat: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }

}
