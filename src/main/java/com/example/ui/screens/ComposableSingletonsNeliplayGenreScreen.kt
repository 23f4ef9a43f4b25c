/*
 * Defines a reusable back-arrow icon composable for a screen's navigation slot.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.NeliTextPrimary

/**
 * The auto-mirrored arrow flips direction in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = NeliTextPrimary)
}
