/*
 * Fetches the payment balance once and publishes it into Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.HarakaPayBalanceResponse
import com.example.data.HarakaPayRepository

internal suspend fun loadHarakaBalance(
    balanceState: MutableState<HarakaPayBalanceResponse?>,
    isLoadingBalance: MutableState<Boolean>
) {
    val result = HarakaPayRepository.getBalance()
    // A failed fetch stores null, and the loading flag clears either way.
    balanceState.value = result.getOrNull()
    isLoadingBalance.value = false
}
