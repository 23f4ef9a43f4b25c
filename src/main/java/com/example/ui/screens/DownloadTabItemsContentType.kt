/*
 * Turns a per-item content-type function into an index lookup over a fixed list; an index outside
 * the list throws.
 */
package com.example.ui.screens

import com.example.data.local.DownloadedItemEntity

/** Maps a lazy list index to the content type of the download at that position. */
internal class DownloadTabItemsContentType(
    private val contentType: (DownloadedItemEntity) -> Any?,
    private val items: List<DownloadedItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
