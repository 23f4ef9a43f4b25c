/*
 * Top-level private helpers that the home screen's callbacks hand their work to. Each one takes
 * Compose state holders, a NeliViewModel or a playback callback, and then writes state, forwards
 * to the view model, or builds a LiveChannel for the player. Playback helpers use
 * OfflineDownloadManager.resolveOfflineAwareChannel with the downloaded-items list read from a
 * State when the click happens, so a downloaded copy can replace streaming. Many helpers close a
 * sheet by setting a Boolean state to false before they switch the bottom tab or pass on a
 * selection. Downloads go through a pending-media and quality step that may wait for a rewarded
 * ad.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ads.NeliAdManager
import com.example.data.AuthenticationRepository
import com.example.data.ChannelRepository
import com.example.data.ContinueWatchingEntry
import com.example.data.MediaContentRepository
import com.example.data.OfflineDownloadManager
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.WatchlistItemEntity
import com.example.model.DownloadQualityOption
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab

private fun storeSearchQuery(state: MutableState<String>, it: String) { state.value = it }
private fun storeGenreFilter(state: MutableState<String>, it: String) { state.value = it }
/**
 * The visibility flag is cleared before the selection is passed on, so the close is recorded
 * before the callback runs.
 */
private fun onMediaSelectedAndClose(function: (MediaContent) -> Unit, state: MutableState<Boolean>, media: MediaContent) {
    state.value = false
    function(media)
}
private fun onLiveChannelSelected(function: (LiveChannel) -> Unit, ch: LiveChannel) { function(ch) }
/**
 * Turns a continue-watching entry into playback by trying four cases in order. A non-series
 * catalogue item with a stream URL goes through the offline-aware resolver. Failing that, an entry
 * with its own stream URL becomes an ad-hoc LiveChannel. Failing that, a catalogue item that was
 * found goes to the media callback. Failing that, a live broadcast is looked up by id. If no case
 * matches, the click does nothing.
 */
private fun onContinueWatchingClick(
    context: Context,
    function: (LiveChannel) -> Unit,
    function1: (MediaContent) -> Unit,
    state: State<List<DownloadedItemEntity>>,
    entry: ContinueWatchingEntry,
) {
            // Falls back to the linked series only when the entry itself is not in the catalogue.
            val media = MediaContentRepository.getMediaById(entry.id)
                ?: entry.seriesId
                    .takeIf { it.isNotBlank() }
                    ?.let { MediaContentRepository.getMediaById(it) }
            when {
                // Catalogue entries play through the offline-aware resolver.
                media != null &&
                    media.streamUrl.isNotBlank() &&
                    !entry.isSeries -> {
                    // The downloaded list is read at click time, so downloads that finished after
                    // the screen was composed are still taken into account.
                    val channel = OfflineDownloadManager.resolveOfflineAwareChannel(
                        context = context,
                        streamingChannel = media.toPlayableChannel(),
                        downloadedItems = state.value,
                    )
                    function(channel)
                }
                // Entries with their own stream URL resume playback directly.
                entry.streamUrl.isNotBlank() -> {
                    // The type check ignores case and looks for ".m3u8" anywhere in the URL, so
                    // ".../index.M3U8?token=x" becomes "hls" and a URL without it becomes "mp4".
                    // seriesId gets the entry's own id only for series entries, while
                    // parentSeriesId always carries entry.seriesId.
                    function(
                        LiveChannel(
                            id = entry.id,
                            name = entry.title,
                            description = entry.lastLineLabel,
                            streamUrl = entry.streamUrl,
                            streamType = when {
                                entry.streamUrl.contains(".m3u8", ignoreCase = true) -> "hls"
                                else -> "mp4"
                            },
                            thumbnailUrl = entry.posterUrl,
                            categories = listOf(if (entry.isSeries) "series" else "movies"),
                            isLiveBroadcast = entry.isLiveBroadcast,
                            parentSeriesId = entry.seriesId,
                            seriesId = if (entry.isSeries) entry.id else "",
                        ),
                    )
                }
                // Reached when the catalogue item exists but is a series or has a blank stream
                // URL, and the entry has no stream URL of its own, so the item is shown through
                // the media callback instead of being played.
                media != null -> function1(media)
                // A null channel lookup leaves the click without any effect.
                entry.isLiveBroadcast ->
                    ChannelRepository.getChannelById(entry.id)?.let(function)
        }
}
private fun refreshDiscoveryFromEmpty(model: NeliViewModel) { model.refreshDiscoveryCatalog(force = true) }
private fun onMediaPlay(function: (MediaContent) -> Unit, media: MediaContent) {
    function(media)
}
/**
 * The player receives whatever resolveOfflineAwareChannel returns for this media and the current
 * downloads, either the streaming channel or one built for a local copy.
 */
private fun playOfflineAwareMedia(context: Context, function: (LiveChannel) -> Unit, state: State<List<DownloadedItemEntity>>, media: MediaContent) {
        function(
            OfflineDownloadManager.resolveOfflineAwareChannel(
                context = context,
                streamingChannel = media.toPlayableChannel(),
                downloadedItems = state.value,
            ),
        )
}
private fun toggleWatchlistMedia(model: NeliViewModel, media: MediaContent) { model.toggleWatchlist(media) }
private fun selectDiscoveryTabClosing(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
private fun selectLiveTvTabClosing(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.LIVE_TV)
}
/**
 * The section is set before the tab switch, so the library opens on WATCHED rather than the
 * section that was last selected there.
 */
private fun openWatchedLibrary(model: NeliViewModel, state: MutableState<LibrarySectionTab>, state1: MutableState<Boolean>) {
    state.value = LibrarySectionTab.WATCHED
    state1.value = false
    model.selectTab(BottomNavTab.LIBRARY)
}
/**
 * Hides the sheet first and then applies the genre, so one tap both closes the sheet and filters.
 */
private fun chooseGenreAndClose(state: MutableState<Boolean>, state1: MutableState<String>, genre: String) {
    state.value = false
    state1.value = genre
}
private fun showGenreSheet(state: MutableState<Boolean>) { state.value = true }
private fun openDiscoveryTabFromBanner(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
private fun openDiscoveryTabFromSheet(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
private fun openMediaDetailsFromList(model: NeliViewModel, media: MediaContent) { model.openMediaDetails(media.id) }
private fun refreshLiveTvFeed(model: NeliViewModel) { model.refreshLiveTvFeed() }
/**
 * Unlike openWatchedLibrary, this changes no sheet flag. It only picks the DOWNLOADS section and
 * then the LIBRARY tab.
 */
private fun openDownloadsLibrary(model: NeliViewModel, state: MutableState<LibrarySectionTab>) {
    state.value = LibrarySectionTab.DOWNLOADS
    model.selectTab(BottomNavTab.LIBRARY)
}
private fun selectLiveCategory(model: NeliViewModel, it: String) { model.selectLiveCategory(it) }
private fun onLiveChannelClick(function: (LiveChannel) -> Unit, ch: LiveChannel) { function(ch) }
private fun updateDiscoverySearch(model: NeliViewModel, it: String) { model.updateDiscoverySearchQuery(it) }
private fun refreshDiscoveryCatalog(model: NeliViewModel) { model.refreshDiscoveryCatalog(force = true) }
private fun rotateDiscoveryMovies(model: NeliViewModel) { model.rotateDiscoveryMovies() }
private fun onMediaClick(function: (MediaContent) -> Unit, media: MediaContent) { function(media) }
private fun onChannelClick(function: (LiveChannel) -> Unit, ch: LiveChannel) { function(ch) }
private fun chooseGenreFromSheet(state: MutableState<String>, genre: String) { state.value = genre }
private fun selectLibraryTab(state: MutableState<LibrarySectionTab>, it: LibrarySectionTab) { state.value = it }
private fun dismissDownloadBanner(model: NeliViewModel) { model.dismissDownloadBanner() }
/**
 * Holds the media that is waiting for a quality choice. onQualityChosen and clearPendingContent
 * set it back to null.
 */
private fun setPendingMedia(state: MutableState<MediaContent?>, media: MediaContent) {
                                    state.value = media
                                }
private fun pauseDownload(model: NeliViewModel, id: String) { model.pauseDownload(id) }
private fun retryDownload(model: NeliViewModel, item: DownloadedItemEntity) { model.retryDownload(item) }
private fun cancelDownload(model: NeliViewModel, id: String) { model.cancelDownload(id) }
/**
 * Builds a non-live channel that points at the downloaded file. The "dl_" prefix turns entity id
 * "42" into "dl_42", so it never equals the same id without the prefix. The category is the
 * lowercased genre, for example "Drama" becomes "drama".
 */
private fun playDownloadedItem(context: Context, function: (LiveChannel) -> Unit, entity: DownloadedItemEntity) {
    val path = OfflineDownloadManager.resolvePlayableUriForDownloadedEntity(context, entity)
    val liveCh = LiveChannel(
        id = "dl_${entity.id}",
        name = entity.title,
        description = "${entity.genre} • ${entity.duration} • Offline In-App Playback",
        streamUrl = path,
        streamType = if (path.endsWith(".m3u8", ignoreCase = true)) "hls" else "mp4",
        thumbnailUrl = entity.posterUrl,
        categories = listOf(entity.genre.lowercase()),
        isLiveBroadcast = false,
    )
    function(liveCh)
}
private fun playOfflineAwareDownload(context: Context, function: (LiveChannel) -> Unit, state: State<List<DownloadedItemEntity>>, media: MediaContent) {
        function(
            OfflineDownloadManager.resolveOfflineAwareChannel(
                context = context,
                streamingChannel = media.toPlayableChannel(),
                downloadedItems = state.value,
            ),
        )
}
private fun deleteDownload(model: NeliViewModel, id: String) { model.deleteDownload(id) }
/**
 * Live channels are checked first, so an id found in both repositories plays the channel. If only
 * the catalogue has the id, its details open. If neither has it, nothing happens.
 */
private fun openWatchlistItem(function: (LiveChannel) -> Unit, model: NeliViewModel, wItem: WatchlistItemEntity) {
            val liveCh = ChannelRepository.getChannelById(wItem.id)
            if (liveCh != null) {
                function(liveCh)
            } else {
                MediaContentRepository.getMediaById(wItem.id)?.let { media ->
                    model.openMediaDetails(media.id)
                }
            }
}
private fun removeWatchlistItem(model: NeliViewModel, wItem: WatchlistItemEntity) { model.removeWatchlistById(wItem.id) }
private fun onMediaSelected(function: (MediaContent) -> Unit, media: MediaContent) {
    function(media)
}
private fun openDiscoveryTabFromMenu(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
/**
 * Asks the system document picker for any video MIME type. Any exception thrown by launch is
 * caught and dropped, so a failed launch simply shows no picker.
 */
private fun launchVideoPicker(scope: BoxScope, launcher: ManagedActivityResultLauncher<Array<String>, *>) {
                                runCatching { launcher.launch(arrayOf("video/*")) }
}
private fun setQualityChoice(state: MutableState<DownloadQualityOption?>, it: DownloadQualityOption) {
                    state.value = it
                }
/**
 * The pending media is cleared first so the quality sheet closes no matter which branch runs.
 */
private fun onQualityChosen(
    context: Context,
    adFree: Boolean,
    model: NeliViewModel,
    content: MediaContent,
    state: MutableState<MediaContent?>,
    state1: State<Boolean>,
    chosenQuality: DownloadQualityOption,
) {
                    state.value = null

                    val activity = AuthenticationRepository.findActivity(context)
                    // The rewarded ad runs only when an Activity can be found from the context,
                    // state1 is false and the user is not ad-free. Any other combination,
                    // including a context with no Activity, adds the download right away.
                    if (activity != null && !state1.value && !adFree) {
                        // The download is added once the rewarded ad calls back.
                        NeliAdManager.showDownloadRewardedAd(activity) {
                            // The download is added only from inside the ad callback, so if that
                            // callback never runs, no download is queued.
                            addDownloadAfterAd(model, content, chosenQuality)
                        }
                    } else {
                        model.addDownload(content, chosenQuality)
                    }
}
private fun addDownloadAfterAd(model: NeliViewModel, content: MediaContent, option: DownloadQualityOption) {
    model.addDownload(content, option)
}
private fun clearPendingContent(state: MutableState<MediaContent?>) { state.value = null }
/**
 * The Activity is preferred when present; otherwise the plain context is passed to the view model.
 */
private fun signInWithGoogle(model: NeliViewModel, activity: Activity?, context: Context) { model.signInWithGoogle(activity ?: context) }
private fun signOut(model: NeliViewModel) { model.signOutUser() }
