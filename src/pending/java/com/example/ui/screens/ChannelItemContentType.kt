/*
 * Turns a per-channel content-type function into an index lookup, and a null result passes through
 * unchanged.
 */
package com.example.ui.screens

private class ChannelItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
