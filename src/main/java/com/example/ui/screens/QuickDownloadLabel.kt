/*
 * The label inside a quick-download row's button: play offline once downloaded, the percentage
 * while the download runs, otherwise download.
 */
package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun QuickDownloadLabel(isDownloaded: Boolean, isDownloading: Boolean, progress: Int) {
    val label = when {
        isDownloaded -> "Tazama offline"
        isDownloading -> "$progress%"
        else -> "Pakua"
    }
    Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
