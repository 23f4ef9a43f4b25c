/*
 * Looks up the item at an index and returns the given function's content type for it; an index
 * outside the list throws.
 */
package com.example.ui.screens

import com.example.data.local.DownloadedItemEntity

/** Maps a lazy list index to the content type of the download at that position. */
private class DownloadTabItemsContentType2(
    private val contentType: (DownloadedItemEntity) -> Any?,
    private val items: List<DownloadedItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
