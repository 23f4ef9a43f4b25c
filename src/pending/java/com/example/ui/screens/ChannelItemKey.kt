/*
 * Turns a per-channel key function into an index lookup over a flat channel list.
 */
package com.example.ui.screens

private class ChannelItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
