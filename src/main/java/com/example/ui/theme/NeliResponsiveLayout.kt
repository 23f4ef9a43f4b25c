/*
 * Reads the screen's width and height in dp from the current configuration and keeps the profile
 * resolved from them until either value changes.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

/** Layout values for one screen size, resolved by [NeliResponsiveLayout]. */
data class NeliScreenProfile(
    val widthDp: Int,
    val heightDp: Int,
    val isSmallPhone: Boolean,
    val horizontalPadding: Dp,
    val cardSpacing: Dp,
    val liveChannelGridColumns: Int
)

object NeliResponsiveLayout {
    // Widths below 360 dp are small phones; tablets start at 600 dp and large tablets at 840 dp.
    fun resolveProfileForDimensions(widthDp: Int, heightDp: Int): NeliScreenProfile = when {
        widthDp < 360 -> NeliScreenProfile(widthDp, heightDp, true, 12.dp, 8.dp, 2)
        widthDp < 600 -> NeliScreenProfile(widthDp, heightDp, false, 16.dp, 10.dp, 3)
        widthDp < 840 -> NeliScreenProfile(widthDp, heightDp, false, 24.dp, 12.dp, 4)
        else -> NeliScreenProfile(widthDp, heightDp, false, 32.dp, 14.dp, 5)
    }
}
