/*
 * Binds one channel to a selection callback, so calling this selects that channel.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class SelectChannelAction(
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {
    override fun invoke() = onChannelSelected(channel)
}
