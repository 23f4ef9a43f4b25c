/*
 * Reads the screen's width and height in dp from the current configuration and keeps the profile
 * resolved from them until either value changes.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun rememberNeliScreenProfile(): NeliScreenProfile {
    val configuration = LocalConfiguration.current
    val width = configuration.screenWidthDp
    val height = configuration.screenHeightDp
    // Keying on both dimensions recomputes the profile after rotation or resize, and reuses it
    // across other recompositions.
    return remember(width, height) {
        NeliResponsiveLayout.resolveProfileForDimensions(width, height)
    }
}
