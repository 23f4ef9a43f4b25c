/*
 * Turns a per-item key function into an index-based one by calling it on items[index].
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class QuickDownloadRowKey(
    private val key: (MediaContent) -> Any,
    private val items: List<MediaContent>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
