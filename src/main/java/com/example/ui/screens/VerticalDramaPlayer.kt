/*
 * Provides the vertical drama player's reusable icons and button labels as internal top-level
 * composable lambdas, each created once so callers pass the same instance across recompositions.
 * All content draws in white. The RowScope lambdas fit button content slots, so their children lay
 * out in a row; the plain lambdas fit icon slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val backIconTopBar: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }

/**
 * Draws exactly the same content as the top-bar back icon but is a separate instance.
 */
internal val backIconSecond: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }

/**
 * The icon has a null content description because the Replay text beside it already labels the
 * button; the 6 dp spacer keeps icon and text apart in the row.
 */
internal val replayButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.Replay, null, modifier = Modifier.size(16.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text("Replay", color = Color.White, fontWeight = FontWeight.Bold) 
    }

internal val backButtonContent: @Composable RowScope.() -> Unit = { Text("Back", color = Color.White, fontWeight = FontWeight.SemiBold) }

/**
 * Close and Done use a smaller 12 sp label at default weight, unlike the bold Replay and semibold
 * Back labels.
 */
internal val closeButtonContent: @Composable RowScope.() -> Unit = { Text("Close", color = Color.White, fontSize = 12.sp) }

internal val doneButtonContent: @Composable RowScope.() -> Unit = { Text("Done", color = Color.White, fontSize = 12.sp) }

/**
 * Sized to 22 dp, slightly under the Material icon default of 24 dp.
 */
internal val closeDownloadPopupIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Close download popup", modifier = Modifier.size(22.dp), tint = Color.White) }
