/*
 * Draws a small icon whose glyph, spoken description and tint all depend on the one hidden flag.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun MiniAdminChannelIcon(isChannelHidden: Boolean) {
    // A hidden channel gets the Visibility glyph and a visible one gets VisibilityOff, so the
    // glyph shows the opposite of the current state.
    Icon(
        imageVector = if (isChannelHidden) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = if (isChannelHidden) "Onyesha Channel" else "Ficha Channel",
        tint = if (isChannelHidden) Color(0xFF34D399) else Color(0xFFFBBF24),
    )
}
