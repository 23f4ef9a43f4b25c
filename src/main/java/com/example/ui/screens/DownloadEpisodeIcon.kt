/*
 * Draws the 19 dp download indicator for an episode, whose icon and tint depend on the downloaded
 * flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.NeliTextSecondary

@Composable
fun DownloadEpisodeIcon(isEpDownloaded: Boolean) {
    // A downloaded episode shows a check mark in a fixed opaque color; otherwise it shows the
    // download glyph in the theme's secondary text color, and the description stays the same.
    Icon(
        imageVector = if (isEpDownloaded) Icons.Default.CheckCircle else Icons.Default.Download,
        contentDescription = "Download Episode",
        modifier = Modifier.size(19.dp),
        tint = if (isEpDownloaded) Color(0xFF22C55E) else NeliTextSecondary
    )
}
