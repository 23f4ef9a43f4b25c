/*
 * Turns a per-item key function into an index lookup, so each key comes from the item at that
 * index, not the index itself.
 */
package com.example.ui.screens

import com.example.data.local.DownloadedItemEntity

/** Maps a lazy list index to the stable key of the download at that position. */
internal class DownloadTabItemKey(
    private val key: (DownloadedItemEntity) -> Any,
    private val items: List<DownloadedItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
