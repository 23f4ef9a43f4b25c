/*
 * Exports a series' completed downloads to the phone one episode at a time through
 * saveDownloadedMovieToPhone. Each episode is grouped under the sanitized series folder, and every
 * result is tallied into a saved, already-present or failed count for the returned summary.
 */
package com.example.data

import android.content.Context
import com.example.data.local.DownloadedItemEntity

suspend fun saveDownloadedSeriesToPhone(
    seriesTitle: String,
    orderedEpisodes: List<Pair<String, DownloadedItemEntity>>,
    context: Context,
    onProgress: (index: Int, total: Int, currentProgress: Int) -> Unit
): OfflineDownloadManager.SeriesExportSummary {
    val folder = OfflineDownloadManager.sanitizeFolderSegment(seriesTitle)
    // Only completed episodes with a file path count toward total, so five episodes with two
    // incomplete give total 3.
    val withFile = orderedEpisodes.filter {
        it.second.downloadStatus == "COMPLETED" &&
                it.second.localFilePath.isNotBlank()
    }
    var saved = 0
    var already = 0
    var failed = 0
    val total = withFile.size

    withFile.forEachIndexed { index, pair ->
        val seasonEp = pair.first
        val entity = pair.second
        val baseTitle = "$seasonEp - $folder"
        // Progress is forwarded with a 1-based index and the filtered total, and the inner
        // callback's other two values are dropped.
        val result = OfflineDownloadManager.saveDownloadedMovieToPhone(
            context = context,
            item = entity,
            seriesGroupTitle = folder,
            baseDisplayTitleOverride = baseTitle,
            onProgress = { p, _, _ -> onProgress(index + 1, total, p) }
        )
        when (result) {
            is OfflineDownloadManager.SaveToPhoneResult.Saved -> saved++
            is OfflineDownloadManager.SaveToPhoneResult.AlreadyExists -> already++
            is OfflineDownloadManager.SaveToPhoneResult.Failed -> failed++
        }
    }
    return OfflineDownloadManager.SeriesExportSummary("Movies/NeliPlay Movies/$folder", saved, already, failed)
}
