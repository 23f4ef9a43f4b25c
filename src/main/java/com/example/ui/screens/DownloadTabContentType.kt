/*
 * Maps a list index to contentType of the download at that position.
 */
package com.example.ui.screens

internal class DownloadTabContentType(private val contentType: (Any?) -> Any?, private val items: List<ParsedSeriesEpisodeDownload>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
