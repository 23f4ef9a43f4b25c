/*
 * Opens a channel on click. If the context is an Activity, the channel's name and id go to the ad
 * manager's showChannelOpeningAd; otherwise the channel is selected at once.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import com.example.ads.NeliAdManager
import com.example.model.LiveChannel

internal class ChannelOpenAction(
    private val context: Context,
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {
    override fun invoke() {
        // as? yields null when the context is not an Activity, for example an application context,
        // and that case takes the direct branch below.
        val activity = context as? Activity
        if (activity != null) {
            // Selection is not called here; it is wrapped in ChannelSelectAction and handed over
            // as the last argument.
            NeliAdManager.showChannelOpeningAd(
                activity,
                channel.name,
                channel.id,
                ChannelSelectAction(onChannelSelected, channel)
            )
        } else {
            onChannelSelected(channel)
        }
    }
}
