/*
 * Invoking it turns the bound media item into a playable channel and makes the player controller
 * switch to it.
 */
package com.example.ui.screens

import com.example.model.MediaContent
import com.example.player.LivePlayerController

class MediaChannelSwitchAction(private val playerController: LivePlayerController, private val media: MediaContent) : Function0<Unit> {
    override fun invoke() {
        playerController.switchChannel(media.toPlayableChannel())
    }
}
