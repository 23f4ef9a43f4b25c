/*
 * Groups a downloaded series' title, artwork and stream URLs with its parsed episode downloads
 * under a folder key.
 */
package com.example.ui.screens

internal data class DownloadedSeriesFolder(
    val folderKey: String,
    val seriesTitle: String,
    val posterUrl: String,
    val backdropUrl: String,
    val streamUrl: String,
    val episodes: List<ParsedSeriesEpisodeDownload>,
)
