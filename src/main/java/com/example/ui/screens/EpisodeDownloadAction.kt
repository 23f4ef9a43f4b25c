/*
 * Binds one episode to a download callback so it can be invoked without arguments.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

class EpisodeDownloadAction(private val onDownloadEpisode: (EpisodeItem) -> Unit, private val ep: EpisodeItem) : Function0<Unit> {
    override fun invoke() {
        onDownloadEpisode(ep)
    }
}
