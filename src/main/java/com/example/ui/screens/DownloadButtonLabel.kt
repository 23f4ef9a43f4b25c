/*
 * Draws the icon and text of that button inside a Row. The label reads Play for downloaded media,
 * the live percentage while downloading, and Download otherwise.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DownloadButtonLabel(
    private val isAlreadyDownloaded: Boolean,
    private val isCurrentlyDownloading: Boolean,
    private val livePct: Int,
) {
    /**
     * As an extension on RowScope it can only be called from a Row's content lambda, where the
     * icon, spacer and text lay out side by side.
     */
    @Composable
    fun RowScope.invoke() {
        Icon(
            if (isAlreadyDownloaded) Icons.Filled.PlayArrow else Icons.Filled.Download,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(4.dp))
        // Downloaded takes precedence over downloading; for example, livePct 42 while downloading
        // shows "42%", and maxLines 1 keeps it on one line.
        Text(
            text = if (isAlreadyDownloaded) "Play" else if (isCurrentlyDownloading) "$livePct%" else "Download",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}
