/*
 * Same binding as ChannelSelectAction: when invoked, it forwards its one channel to the selection
 * callback, and ChannelOpenAction2 uses it.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class ChannelSelectAction2(
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
