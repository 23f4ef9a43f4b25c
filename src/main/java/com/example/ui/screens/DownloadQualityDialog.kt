/*
 * The download quality picker: a row of quality chips (DownloadQualityItem) and "Download Now".
 * The caller holds the chosen quality; none chosen yet means 720p.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.DownloadQualityOption
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun DownloadQualityDialog(
    title: String,
    isEpisode: Boolean,
    selectedQuality: DownloadQualityOption?,
    onQualitySelected: (DownloadQualityOption) -> Unit,
    onConfirm: (DownloadQualityOption) -> Unit,
    onDismiss: () -> Unit,
) {
    val quality = selectedQuality ?: DownloadQualityOption.HD_720P
    val qualities = DownloadQualityOption.entries
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF15151C),
        title = { Text(if (isEpisode) "Download episode" else "Download", color = NeliTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, color = NeliTextSecondary, fontSize = 13.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val item = DownloadQualityItem(qualities, quality, onQualitySelected)
                    items(qualities.size) { item(this, it) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(quality) },
                colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                modifier = Modifier.testTag("download_quality_confirm"),
                content = lambda_1725477222
            )
        },
        dismissButton = { IconButton(onClick = onDismiss, content = lambda_2085177483) }
    )
}
