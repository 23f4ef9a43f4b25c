/*
 * Callable object that writes its fixed season number into the shared selected-tab state each time
 * it is invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SelectSeasonTab(
    private val seasonNum: Int,
    private val selectedSeasonTab: MutableIntState,
) : () -> Unit {
    override operator fun invoke(): Unit {
        selectedSeasonTab.intValue = seasonNum
    }
}
