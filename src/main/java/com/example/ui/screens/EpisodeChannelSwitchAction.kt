/*
 * Invoking it turns the bound episode, with the series title prefix, into a playable channel and
 * switches the player to it.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem
import com.example.player.LivePlayerController

class EpisodeChannelSwitchAction(private val playerController: LivePlayerController, private val ep: EpisodeItem, private val seriesTitlePrefix: String) : Function0<Unit> {
    override fun invoke() {
        playerController.switchChannel(ep.toPlayableChannel(seriesTitlePrefix))
    }
}
