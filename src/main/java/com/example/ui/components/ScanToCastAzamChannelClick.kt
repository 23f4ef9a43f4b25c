/*
 * Captures a channel and its selection callback as a no-argument click action that passes that
 * channel on.
 */
package com.example.ui.components

import com.example.model.LiveChannel

internal class ScanToCastAzamChannelClick(
    private val onSelectAzamChannelForCastedPlayer: (LiveChannel) -> Unit,
    private val azamChannel: LiveChannel,
) : () -> Unit {
    override fun invoke() {
        onSelectAzamChannelForCastedPlayer(azamChannel)
    }
}
