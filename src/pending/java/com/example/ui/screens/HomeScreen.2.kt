/*
 * Top-level private helpers hold the home screen's event handling; every piece of Compose state is
 * passed in by the caller, so these functions only create, read or write it. Selecting a channel
 * goes through three steps in order: a repeat-tap filter, a lock check through NeliAdminManager,
 * and then either casting or an optional opening ad before onPlay runs. A lock puts the channel
 * into both the locked and pending states, where it stays until onChannelUnlocked or
 * clearChannelSelection resets them. Media and detail handlers pass playables through
 * OfflineDownloadManager so that downloaded copies can be resolved, and they always close details
 * before changing the genre or tab.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.example.ads.NeliAdManager
import com.example.data.AuthenticationRepository
import com.example.data.local.DownloadedItemEntity
import com.example.data.MediaContentRepository
import com.example.data.NeliAdminManager
import com.example.data.OfflineDownloadManager
import com.example.data.local.UserAccountEntity
import com.example.model.DownloadQualityOption
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.NeliCastManager
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import com.example.ui.tv.NeliTvDetector

// Callbacks and state accessors of the home screen: search, filters, channel playback and
// locking, and downloads.

// Callbacks that do nothing.
private fun noOp() {}
private fun noOpSecondary() {}

private fun ignoreLibraryUris(uris: List<android.net.Uri>) {}

/**
 * An empty list is dropped here, so onPicked only ever receives at least one URI.
 */
private fun onUrisPicked(onPicked: (List<android.net.Uri>) -> Unit, uris: List<android.net.Uri>) {
    if (uris.isNotEmpty()) {
        onPicked(uris)
    }
}

/**
 * Details open at once when ads are disabled or no activity can be found from the context;
 * otherwise they open only from the callback of the opening ad.
 */
private fun onMediaClicked(context: Context, adsDisabled: Boolean, model: NeliViewModel, media: MediaContent) {
    // Make sure the item is in the catalog
    MediaContentRepository.ensureMediaInCatalog(media)
    val activity = AuthenticationRepository.findActivity(context)
    if (!adsDisabled && activity != null) {
        NeliAdManager.showChannelOpeningAd(activity, media.title, media.id) {
            model.openMediaDetails(media.id)
        }
    } else {
        model.openMediaDetails(media.id)
    }
}

/**
 * The initial values are an empty search, "All" for both filters, cleared flags, no genre and the
 * Downloads library tab.
 */
private fun searchTextState() = mutableStateOf("")

private fun searchText(state: MutableState<String>): String = state.value

private fun categoryFilterState() = mutableStateOf("All")

private fun categoryFilter(state: MutableState<String>): String = state.value

private fun sourceFilterState() = mutableStateOf("All")

private fun sourceFilter(state: MutableState<String>): String = state.value

private fun flagState() = mutableStateOf(false)

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedGenreState() = mutableStateOf<String?>(null)

private fun selectedGenre(state: MutableState<String?>): String? = state.value

private fun libraryTabState() = mutableStateOf(LibrarySectionTab.DOWNLOADS)

private fun libraryTab(state: MutableState<LibrarySectionTab>): LibrarySectionTab = state.value

private fun bannerFlagState() = mutableStateOf(false)

private fun isBannerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setBannerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun lockedChannel(state: MutableState<LiveChannel?>): LiveChannel? = state.value

private fun pendingChannel(state: MutableState<LiveChannel?>): LiveChannel? = state.value

private fun lastChannelId(state: MutableState<String?>): String? = state.value

private fun lastClickTime(state: MutableLongState): Long = state.longValue

private fun selectedMedia(state: MutableState<MediaContent?>): MediaContent? = state.value

private fun selectedQuality(state: MutableState<DownloadQualityOption?>): DownloadQualityOption? = state.value

/**
 * A tap that passes the repeat filter and the lock check ends in exactly one of three ways:
 * casting, playing after the ad, or playing directly.
 */
private fun onChannelSelected(
    bypassLock: Boolean,
    context: Context,
    castEnabled: Boolean,
    onPlay: (LiveChannel) -> Unit,
    lastChannelIdState: MutableState<String?>,
    lastClickTimeState: MutableLongState,
    userAccountState: State<UserAccountEntity?>,
    lockedChannelState: MutableState<LiveChannel?>,
    pendingChannelState: MutableState<LiveChannel?>,
    ch: LiveChannel
) {
    // A single timestamp is used for both the repeat-tap window and the lock check, so the two
    // agree on the same moment.
    val now = System.currentTimeMillis()

    // Ignore a repeated tap on the same channel within 700 ms
    if (ch.id == lastChannelIdState.value && (now - lastClickTimeState.longValue) < 700L) {
        return
    }

    // These are recorded before the lock check, so a tap on a locked channel also starts the
    // repeat window.
    lastChannelIdState.value = ch.id
    lastClickTimeState.longValue = now

    // The "file:" check ignores case. Local items skip both the lock check and the opening ad.
    val isOfflineDownloadOrLocalPlayback = ch.id.startsWith("dl_") || ch.streamUrl.startsWith("file:", ignoreCase = true)

    // Lock check: only live broadcasts that are not downloaded or local playback can be locked
    if (!isOfflineDownloadOrLocalPlayback && ch.isLiveBroadcast && NeliAdminManager.isChannelLockedForUser(
            ch.id,
            ch,
            userAccountState.value,
            bypassLock,
            now,
            context
        )
    ) {
        // Playback stops here. Both states keep the channel until onChannelUnlocked or
        // clearChannelSelection clears them.
        lockedChannelState.value = ch
        pendingChannelState.value = ch
        return
    }

    // A channel that passes the checks clears any lock left from an earlier tap.
    lockedChannelState.value = null
    pendingChannelState.value = null

    // Casting takes precedence and never shows the opening ad.
    if (castEnabled) {
        NeliCastManager.startCastingMedia(
            ch,
            userAccountState.value,
            context
        )
    } else {
        val activity = AuthenticationRepository.findActivity(context)
        // The ad is shown only when an activity exists, the item is not local and the device is
        // not a television; play then happens in the ad's completion callback.
        if (activity != null && !isOfflineDownloadOrLocalPlayback && !NeliTvDetector.isTelevision(context)) {
            NeliAdManager.showChannelOpeningAd(activity, ch.name, ch.id) {
                onPlay(ch)
            }
        } else {
            onPlay(ch)
        }
    }
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearChannelSelection(
    lockedChannelState: MutableState<LiveChannel?>,
    pendingChannelState: MutableState<LiveChannel?>
) {
    lockedChannelState.value = null
    pendingChannelState.value = null
}

/**
 * Lock state, the picker and the search text are all reset before play, so nothing from the unlock
 * flow is left showing.
 */
private fun onChannelUnlocked(
    onPlay: (LiveChannel) -> Unit,
    lockedChannelState: MutableState<LiveChannel?>,
    pendingChannelState: MutableState<LiveChannel?>,
    pickerOpenState: MutableState<Boolean>,
    searchTextState: MutableState<String>,
    unlockedChannel: LiveChannel
) {
    lockedChannelState.value = null
    pendingChannelState.value = null
    pickerOpenState.value = false
    searchTextState.value = ""
    onPlay(unlockedChannel)
}

private fun hideBanner(bannerState: MutableState<Boolean>) {
    bannerState.value = false
}

/**
 * The banner and flag are always cleared. The dialog opens only when showBanner is false.
 */
private fun dismissOverlays(
    showBanner: Boolean,
    bannerState: MutableState<Boolean>,
    flagSet: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>
) {
    bannerState.value = false
    flagSet.value = false
    if (!showBanner) {
        dialogOpen.value = true
    }
}

private fun onChannelPicked(
    onPlay: (LiveChannel) -> Unit,
    selectedCh: LiveChannel
) {
    onPlay(selectedCh)
}

private fun closeAndGoHome(
    model: NeliViewModel,
    dialogOpen: MutableState<Boolean>,
    flagSet: MutableState<Boolean>
) {
    // The dialog and flag are cleared before the tab switch, so Home is not shown with them still
    // open.
    dialogOpen.value = false
    flagSet.value = false
    model.selectTab(BottomNavTab.HOME)
}

/**
 * Only the first matching branch runs. Example: with a genre set and the flag true, the first back
 * clears the genre, the second clears the flag and search, and the third selects Home.
 */
private fun onBackPressed(
    content: MediaContent?,
    onClose: (() -> Unit)?,
    model: NeliViewModel,
    genreState: MutableState<String?>,
    flagState: MutableState<Boolean>,
    searchTextState: MutableState<String>
) {
    when {
        content != null -> {
            if (onClose != null) {
                onClose()
            }
            model.navigateBackFromMediaDetails()
        }
        genreState.value != null -> {
            genreState.value = null
        }
        flagState.value -> {
            flagState.value = false
            searchTextState.value = ""
        }
        else -> {
            model.selectTab(BottomNavTab.HOME)
        }
    }
}

private fun onPlayableSelected(
    context: Context,
    onPlay: ((LiveChannel) -> Unit)?,
    onPlayFallback: (LiveChannel) -> Unit,
    offlineState: State<List<DownloadedItemEntity>>,
    playable: LiveChannel
) {
    // The resolution uses the current snapshot of downloaded items, so items downloaded later are
    // not seen by this call.
    val offlinePlayable = OfflineDownloadManager.resolveOfflineAwareChannel(
        context,
        playable,
        offlineState.value
    )
    // invoke returns Unit, which is non-null, so the fallback runs only when onPlay is null.
    onPlay?.invoke(offlinePlayable) ?: onPlayFallback(offlinePlayable)
}

/**
 * onClose runs first, then back navigation. A null onClose just skips to the navigation.
 */
private fun onCloseDetails(onClose: (() -> Unit)?, model: NeliViewModel) {
    onClose?.invoke()
    model.navigateBackFromMediaDetails()
}

private fun onPlayableResolved(
    context: Context,
    onPlay: (LiveChannel) -> Unit,
    offlineState: State<List<DownloadedItemEntity>>,
    playable: LiveChannel
) {
    onPlay(OfflineDownloadManager.resolveOfflineAwareChannel(context, playable, offlineState.value))
}

private fun toggleWatchlist(model: NeliViewModel, media: MediaContent) {
    model.toggleWatchlist(media)
}

private fun downloadMedia(model: NeliViewModel, media: MediaContent) {
    model.addDownload(media)
}

/**
 * An episode download takes its title and poster from the parent media, not from the episode.
 */
private fun downloadEpisode(model: NeliViewModel, videoContent: MediaContent, ep: EpisodeItem) {
    model.addEpisodeDownload(ep, videoContent.title, videoContent.posterUrl)
}

private fun downloadMediaWithQuality(
    model: NeliViewModel,
    media: MediaContent,
    quality: DownloadQualityOption
) {
    model.addDownload(media, quality)
}

private fun downloadEpisodeWithQuality(
    model: NeliViewModel,
    videoContent: MediaContent,
    ep: EpisodeItem,
    quality: DownloadQualityOption
) {
    model.addEpisodeDownload(ep, videoContent.title, videoContent.posterUrl, quality)
}

private fun onRecommendationPicked(
    onOpen: (MediaContent) -> Unit,
    recommendation: MediaContent
) {
    onOpen(recommendation)
}

/**
 * Details are closed before the genre is set, so the genre view is what remains once details are
 * left.
 */
private fun onGenreSelected(
    onClose: (() -> Unit)?,
    model: NeliViewModel,
    genreState: MutableState<String?>,
    genre: String
) {
    onClose?.invoke()
    model.navigateBackFromMediaDetails()
    genreState.value = genre
}

/**
 * The genre is cleared before switching to Library, so a later return to Home does not reopen an
 * old genre.
 */
private fun onOpenLibrary(
    onClose: (() -> Unit)?,
    model: NeliViewModel,
    genreState: MutableState<String?>
) {
    onClose?.invoke()
    model.navigateBackFromMediaDetails()
    genreState.value = null
    model.selectTab(BottomNavTab.LIBRARY)
}

private fun onDismissDownloadBanner(model: NeliViewModel) {
    model.dismissDownloadBanner()
}

private fun clearSelectedGenre(genreState: MutableState<String?>) {
    genreState.value = null
}

private fun onMediaPicked(onOpen: (MediaContent) -> Unit, media: MediaContent) {
    onOpen(media)
}
