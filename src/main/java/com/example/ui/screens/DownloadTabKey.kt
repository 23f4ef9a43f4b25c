/*
 * Maps a list index to the result of key applied to the download at that position.
 */
package com.example.ui.screens

internal class DownloadTabKey(private val key: (Any?) -> Any, private val items: List<ParsedSeriesEpisodeDownload>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
