/*
 * Adapts UI callbacks into calls on NeliViewModel, the media repository, SharedPreferences or
 * plain state setters, so composables can hand over small lambdas. Download requests choose a
 * display title and poster, preferring media content data and falling back to the selected live
 * channel. Sign-in and sign-up helpers pass credentials straight to the view model. The media
 * helpers clear the selected media item before they act, which closes its dialog. disposeWith
 * turns a cleanup callback into a DisposableEffect result.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.example.data.MediaContentRepository
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.ui.NeliViewModel

// Title falls back to the channel name without its " •" suffix, poster to the channel thumbnail.
private fun onEpisodeDownloadRequested(
    model: NeliViewModel,
    selectedChannel: LiveChannel,
    ep: EpisodeItem
) {
    // substringBefore returns the whole name when " •" is absent, so "Drama • Ep 3" becomes
    // "Drama" while "Movies" stays "Movies".
    val title = MediaContentRepository.getMediaById(ep.seriesId)?.title ?: selectedChannel.name.substringBefore(" •").trim()
    // The repository is looked up a second time, and here only a missing entry or a null poster
    // triggers the fallback, so a blank posterUrl is kept.
    val poster = MediaContentRepository.getMediaById(ep.seriesId)?.posterUrl ?: selectedChannel.thumbnailUrl
    model.addEpisodeDownload(ep, title, poster)
}

// Blank media title or poster also falls back to the channel's values.
private fun onEpisodesDownloadRequested(
    model: NeliViewModel,
    selectedChannel: LiveChannel,
    selectedMediaItem: MediaContent?,
    eps: List<EpisodeItem>
) {
    val media = selectedMediaItem
    // The title comes from selectedMediaItem rather than each episode's seriesId, so every episode
    // in the batch shares one title and poster.
    val title = media?.title?.takeIf { it.isNotBlank() } ?: selectedChannel.name.substringBefore(" •").trim()
    val poster = media?.posterUrl?.takeIf { it.isNotBlank() } ?: selectedChannel.thumbnailUrl
    model.addMultipleEpisodeDownloads(eps, title, poster)
}

private fun onChannelSelected(setter: (LiveChannel) -> Unit, channel: LiveChannel) {
    setter(channel)
}

// Runs the action only when a player exists without a selected channel.
private fun checkPlayerReady(
    selectedChannel: LiveChannel?,
    playerController: LivePlayerController?,
    onPlayerWithoutChannel: () -> Unit
) {
    // Both conditions must hold, so nothing runs when there is no player or when a channel is
    // already selected.
    if (selectedChannel == null && playerController != null) {
        onPlayerWithoutChannel()
    }
}

private fun dismissDialog(setter: (Boolean) -> Unit) {
    setter(false)
}

private fun ignoreDismiss(isShowing: Boolean) {
    // Dismissal outside the dialog's buttons is ignored.
}

private fun onUrisPicked(setter: (List<Uri>) -> Unit, uris: List<Uri>) {
    setter(uris)
}

private fun onGoogleSignInRequested(model: NeliViewModel, context: Context) {
    model.signInWithGoogle(context)
}

private fun onSignInRequested(model: NeliViewModel, email: String, password: String) {
    model.signInWithEmail(email, password)
}

private fun onSignUpRequested(model: NeliViewModel, realName: String, email: String, password: String) {
    model.registerWithEmail(realName, email, password)
}

internal fun onPhoneSignInRequested(model: NeliViewModel, phoneOrUsername: String, password: String) {
    model.signInWithPhoneCredentials(phoneOrUsername, password)
}

internal fun onPhoneSignUpRequested(model: NeliViewModel, username: String, phone: String, password: String) {
    model.signUpWithPhone(username, phone, password)
}

private fun onAuthErrorDismissed(model: NeliViewModel) {
    model.clearAuthError()
}

// Remembers that the first welcome screen was completed, then hides it.
private fun onWelcomeCompleted(preferences: SharedPreferences, setShowWelcome: (Boolean) -> Unit) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // later reads in this process see the flag immediately.
    preferences.edit().putBoolean("has_completed_first_welcome", true).apply()
    setShowWelcome(false)
}

private fun onMediaPlayRequested(
    play: (LiveChannel) -> Unit,
    setSelectedMediaItem: (MediaContent?) -> Unit,
    chosen: MediaContent
) {
    // The selection is cleared first, and toPlayableChannel converts the content into the
    // LiveChannel that play expects.
    setSelectedMediaItem(null)
    play(chosen.toPlayableChannel())
}

private fun onMediaDetailsRequested(
    model: NeliViewModel,
    setSelectedMediaItem: (MediaContent?) -> Unit,
    chosen: MediaContent
) {
    setSelectedMediaItem(null)
    model.openMediaDetails(chosen.id)
}

private fun onMediaDialogDismissed(setSelectedMediaItem: (MediaContent?) -> Unit) {
    setSelectedMediaItem(null)
}

private fun onToggleChanged(setter: (Boolean) -> Unit, value: Boolean) {
    setter(value)
}

private fun onActionRequested(action: () -> Unit) {
    action()
}

// Runs the action only while a channel is selected, then shows the flag's target.
private fun onChannelClosed(
    selectedChannel: LiveChannel?,
    action: () -> Unit,
    setter: (Boolean) -> Unit
) {
    if (selectedChannel != null) {
        action()
    }
    // The flag is set to true even when no channel was selected and the action was skipped.
    setter(true)
}

/**
 * The result must be returned from the DisposableEffect block, and onDisposed runs when the effect
 * leaves composition or its keys change.
 */
private fun DisposableEffectScope.disposeWith(onDisposed: () -> Unit): DisposableEffectResult =
    onDispose { onDisposed() }
