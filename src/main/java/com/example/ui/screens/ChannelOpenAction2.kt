/*
 * Opens a channel on click in the same way as ChannelOpenAction, but continues with
 * ChannelSelectAction2. With an Activity context, the selection is handed to showChannelOpeningAd;
 * with any other context, the channel is selected directly.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import com.example.ads.NeliAdManager
import com.example.model.LiveChannel

internal class ChannelOpenAction2(
    private val context: Context,
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {
    override fun invoke() {
        val activity = context as? Activity
        if (activity != null) {
            NeliAdManager.showChannelOpeningAd(
                activity,
                channel.name,
                channel.id,
                ChannelSelectAction2(onChannelSelected, channel)
            )
        } else {
            onChannelSelected(channel)
        }
    }
}
