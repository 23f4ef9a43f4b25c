/*
 * Binds one channel to the selection callback as a no-argument handler, which ChannelOpenAction
 * passes to the ad manager.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class ChannelSelectAction(
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
