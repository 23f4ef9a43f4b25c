/*
 * Draws a white 22dp back arrow that closes the local player. The auto-mirrored arrow flips
 * direction in right-to-left layouts, and its content description names the action for screen
 * readers.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CloseLocalPlayerIcon() {
    Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Close local player",
            modifier = Modifier.size(22.dp),
            tint = Color.White
    )
}
