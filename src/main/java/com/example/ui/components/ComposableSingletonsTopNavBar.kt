/*
 * Supplies three fixed composable lambdas for a search field: placeholder text, a leading search
 * icon and a clear icon. Each is created once and reused across recompositions.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextSecondary

internal val lambda908791011: @Composable () -> Unit = {
            Text(
                text = "Search Neliplay movies & series...",
                color = NeliTextSecondary,
                fontSize = 14.sp,
            )
        }
/**
 * A null description marks this icon as decorative, so screen readers skip it.
 */
internal val lambda1229771812: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = NeliMagenta,
        )
    }
/**
 * Unlike the search icon, it carries a description because it stands for an action the user can
 * take.
 */
internal val lambda1369383773: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Clear search",
                tint = NeliTextSecondary,
            )
        }
