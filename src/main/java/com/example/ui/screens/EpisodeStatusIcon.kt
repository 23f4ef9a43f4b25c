/*
 * Shows one episode's download status as exactly one element, picked by checking a progress
 * percentage first, then a done flag, then falling back to a download icon.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.EpisodeItem
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliNeonCyan

internal class EpisodeStatusIcon(
    private val epPct: Int?,
    private val isEpDone: Boolean,
    private val ep: EpisodeItem
) {
    @Composable
    operator fun invoke() {
                    // A percentage shows only while it is within 0..99. For example, 42 shows
                    // "42%", while null, a negative value or 100 falls through, so at 100 the
                    // check icon appears only if isEpDone is true.
                    if (epPct != null && epPct in 0..99) {
                        Text(
                            text = "$epPct%",
                            color = neliNeonCyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (isEpDone) {
                        // Done with no in-range percentage gives an 18dp cyan check icon.
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "Downloaded",
                            modifier = Modifier.size(18.dp),
                            tint = neliNeonCyan
                        )
                    } else {
                        // Neither in progress nor done gives a magenta download icon whose content
                        // description carries the episode number.
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = "Download Episode ${ep.episodeNumber}",
                            modifier = Modifier.size(18.dp),
                            tint = neliMagenta
                        )
                    }
    }

}
