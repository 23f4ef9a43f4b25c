/*
 * Click handler that stores its season number as the selected season.
 */
package com.example.ui.screens

class SelectSeasonAction(
    private val sNum: Int,
    private val selectedSeason: androidx.compose.runtime.MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedSeason.intValue = sNum
    }
}
