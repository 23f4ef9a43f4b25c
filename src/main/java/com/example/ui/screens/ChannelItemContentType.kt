/*
 * Turns a per-channel content-type function into an index lookup, and a null result passes through
 * unchanged.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class ChannelItemContentType(
    private val contentType: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
