/*
 * Click handler for an episode row. It first marks the row's index as active, then, unless an
 * inline portrait player is in use, turns the episode into a playable channel and plays it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.model.PlaybackSourceOption

internal class OnSelectEpisodeAction(
    private val idx: Int,
    private val isTvDevice: Boolean,
    private val useInlinePortraitPlayer: Boolean,
    private val onPlayChannel: (LiveChannel) -> Unit,
    private val ep: EpisodeItem,
    private val media: MediaContent,
    private val activeEpisodeIndex: MutableIntState,
    private val selectedPlaybackSource: MutableState<PlaybackSourceOption?>
) : Function0<Unit> {
    override fun invoke() {
        `MediaDetailScreen$lambda$65`(activeEpisodeIndex, idx)
        // On a non-TV device with the inline player, only the active index changes, while a TV
        // device always reaches onPlayChannel.
        if (!isTvDevice && useInlinePortraitPlayer) return
        // The channel is built from the media title and what `MediaDetailScreen$lambda$71` yields
        // for the selected playback source state.
        onPlayChannel(
            ep.toPlayableChannel(
                media.title,
                `MediaDetailScreen$lambda$71`(selectedPlaybackSource)
            )
        )
    }

}
