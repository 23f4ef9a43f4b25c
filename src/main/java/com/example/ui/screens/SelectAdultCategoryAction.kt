/*
 * When run, stores its category in the shared MutableState, which recomposes anything reading that
 * state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectAdultCategoryAction(
    private val cat: String,
    private val selectedAdultCategoryState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        selectedAdultCategoryState.value = cat
    }
}
