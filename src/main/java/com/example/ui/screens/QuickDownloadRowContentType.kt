/*
 * Turns a per-item content-type function into an index-based one by calling it on items[index],
 * and a null result is returned as is.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class QuickDownloadRowContentType(
    private val contentType: (MediaContent) -> Any?,
    private val items: List<MediaContent>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
