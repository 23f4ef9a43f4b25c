/*
 * Reusable Compose slot lambdas for a search field: a grey placeholder hint, a magenta search icon
 * and a grey clear icon. Each is stored as a property, so callers pass the same lambda as a slot.
 */
package com.example.ui.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextSecondary

internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Search movies, series, or live channels...",
        color = NeliTextSecondary,
        fontSize = 14.sp
    )
}

/**
 * The null contentDescription marks this icon as decorative, so screen readers skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = NeliMagenta
    )
}

/**
 * Unlike the search icon, this one has a description, so accessibility services announce the clear
 * action.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "Clear",
        tint = NeliTextSecondary
    )
}
