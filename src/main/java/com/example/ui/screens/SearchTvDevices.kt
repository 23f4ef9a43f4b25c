/*
 * Raises the searching flag, asks the cast manager to refresh TV devices, then clears the flag
 * after a fixed pause.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.player.NeliCastManager
import kotlinx.coroutines.delay

suspend fun searchTvDevices(
    context: Context,
    isSearchingTv: MutableState<Boolean>
) {
    isSearchingTv.value = true
    NeliCastManager.refreshAvailableTvDevices(context)
    // Keeps the flag up for 450 ms after the refresh call returns.
    delay(450)
    isSearchingTv.value = false
}
