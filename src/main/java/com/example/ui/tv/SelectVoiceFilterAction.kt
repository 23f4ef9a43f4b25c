/*
 * A no-argument callback that, when invoked, writes its fixed filter into the shared
 * selected-filter state.
 */
package com.example.ui.tv

import androidx.compose.runtime.MutableState

internal class SelectVoiceFilterAction(
    private val filter: TvVoiceSearchFilter,
    private val selectedFilter: MutableState<TvVoiceSearchFilter>
) : () -> Unit {

    override fun invoke() {
        selectedFilter.value = filter
    }
}
