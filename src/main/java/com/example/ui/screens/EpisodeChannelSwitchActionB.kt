/*
 * Invoking it turns the episode, using the series title prefix, into a playable channel and
 * switches the controller to it.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem
import com.example.player.LivePlayerController

class EpisodeChannelSwitchActionB(private val playerController: LivePlayerController, private val ep: EpisodeItem, private val seriesTitlePrefix: String) : Function0<Unit> {
    override fun invoke() {
        playerController.switchChannel(ep.toPlayableChannel(seriesTitlePrefix))
    }
}
