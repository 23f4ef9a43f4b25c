/*
 * Defines one reusable composable lambda for the gesture overlay: an 18.dp white close icon that
 * screen readers announce as closing settings.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Has no scope receiver, so it fits any plain composable content slot.
 */
internal val lambdaNeg296926210: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close Settings",
                modifier = Modifier.size(size = 18.dp),
                tint = Color.White,
            )
    }
