/*
 * Defines three fixed composable lambdas for a recommendation overlay: a close icon, plus row
 * content for "Watch Now" and "Details" actions. As top-level values they are created once and
 * reused, so any caller that passes them as content slots gets the same instance on every
 * recomposition. The two row lambdas extend RowScope, so they can only be invoked where a Row
 * receiver exists, which lays their icon, spacer and text out side by side.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan

/**
 * Takes no scope receiver, so it fits any plain composable slot; its content description lets
 * screen readers announce the close action.
 */
internal val lambda427195416: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close Recommendation",
                modifier = Modifier.size(size = 20.dp),
                tint = Color.White,
            )
    }
/**
 * The icon has a null description because the text beside it already names the action; softWrap
 * false with maxLines 1 keeps the label on one line, clipped rather than wrapped in a narrow row.
 */
internal val lambda1237102673: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(size = 20.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(width = 6.dp))
            Text(
                text = "Watch Now",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1,
            )
    }
/**
 * A smaller, quieter variant of the Watch Now content: a 16.dp cyan icon, a 5.dp gap and 13sp bold
 * text.
 */
internal val lambda248900239: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(size = 16.dp),
                tint = NeliGenreCyan,
            )
            Spacer(modifier = Modifier.width(width = 5.dp))
            Text(
                text = "Details",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
    }
