/*
 * Turns a per-channel key function into an index lookup over a flat channel list.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class ChannelItemKey(
    private val key: (LiveChannel) -> Any,
    private val items: List<LiveChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
