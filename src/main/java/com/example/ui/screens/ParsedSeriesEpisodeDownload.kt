/*
 * Pairs a downloaded item with its series title, season and episode numbers, episode code and
 * episode title.
 */
package com.example.ui.screens

import com.example.data.local.DownloadedItemEntity

internal data class ParsedSeriesEpisodeDownload(
    val item: DownloadedItemEntity,
    val seriesTitle: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeCode: String,
    val episodeTitle: String
)
