/*
 * Raises a shared load percentage toward a ceiling of 96, in smaller and slower steps as it
 * climbs.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

internal suspend fun raiseLoadPercent(loadPercent: MutableIntState) {
    while (loadPercent.intValue < 96) {
        delay(if (loadPercent.intValue < 65) 140L else 320L)
        // From 0 it goes 7, 14 … 56, 63, 66, then in steps of 3 to exactly 96, and the cap stops
        // any overshoot.
        loadPercent.intValue = (loadPercent.intValue + (if (loadPercent.intValue < 60) 7 else 3)).coerceAtMost(96)
    }
}
