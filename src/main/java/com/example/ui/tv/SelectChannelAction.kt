/*
 * Binds one channel to the selection callback, so invoking this no-argument action reports exactly
 * that channel.
 */
package com.example.ui.tv

import com.example.model.LiveChannel

internal class SelectChannelAction(
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {

    override fun invoke() {
        onChannelSelected(channel)
    }
}
