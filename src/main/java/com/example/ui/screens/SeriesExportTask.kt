/*
 * Exports a series' completed episodes to phone storage through OfflineDownloadManager, mirrors
 * progress into Compose state and reports the outcome with a toast. run suspends, so the caller
 * launches it in a coroutine. During the export it writes the progress text and fraction. It
 * clears isExportingSeries once the manager returns, then builds the summary message.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.OfflineDownloadManager

internal class SeriesExportTask(
    private val context: Context,
    private val activeSeriesFolder: DownloadedSeriesFolder,
    private val completedInSeries: List<ParsedSeriesEpisodeDownload>,
    private val seriesExportProgressText: MutableState<String?>,
    private val seriesExportProgressFraction: MutableState<Float>,
    private val isExportingSeries: MutableState<Boolean>,
) {
    suspend fun run() {
        val summary = OfflineDownloadManager.saveDownloadedSeriesToPhone(
            context = context,
            seriesTitle = activeSeriesFolder.seriesTitle,
            orderedEpisodes = completedInSeries.map { it.episodeCode to it.item },
            onProgress = { done, total, episodePct ->
                seriesExportProgressText.value =
                    "Exporting episode $done/$total ($episodePct%)..."
                // Overall progress: finished episodes plus the share of the current one.
                seriesExportProgressFraction.value =
                    if (total > 0) {
                        (done - 1 + (episodePct / 100f)) / total
                    } else {
                        // A zero total avoids dividing by zero and leaves the bar empty.
                        0f
                    }
            },
        )

        // Reached only after the manager call returns, so the busy flag spans the whole export.
        isExportingSeries.value = false

        val message = buildString {
            append("Saved ${summary.exportedCount} episode(s) to ${summary.folderPath}")
            // The suffix appears only when some episodes were skipped because they were already
            // saved.
            if (summary.alreadyExistedCount > 0) {
                append(" (${summary.alreadyExistedCount} already saved)")
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
