/*
 * Turns a per-item content-type function into a lookup by index, and the result may be null.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class DiscoveryItemContentType(
    private val contentType: (MediaContent) -> Any?,
    private val items: List<MediaContent>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
