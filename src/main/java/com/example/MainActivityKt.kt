/*
 * Helper functions behind a Compose app screen. They read and write `MutableState` holders and
 * react to permission results. They also pick, create or switch a shared `LivePlayerController`
 * when a channel is chosen, lock the screen orientation by device class, and tear the player down
 * on close. The rest register a playback-release hook for the lifetime of a `DisposableEffect` and
 * build `MediaContent` from the current channel for watchlist and download actions. Player
 * functions read the controller through `neliAppLambda27` before deciding whether to create a new
 * one or reuse the existing one.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.UserLocationManager
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.notifications.NeliNotificationScheduler
import com.example.player.LivePlayerController
import com.example.ui.NeliViewModel
import com.example.ui.tv.NeliTvDetector

/**
 * These callbacks do nothing and return `Unit`.
 */
fun neliAppLambda1Lambda0(): Unit = Unit
fun neliAppLambda3Lambda2(): Unit = Unit
fun neliAppLambda5Lambda4(): Unit = Unit

/**
 * The `granted` flag is ignored, so a granted or denied result has no effect here.
 */
fun neliAppLambda7Lambda6(granted: Boolean): Unit = Unit

fun neliAppLambda9Lambda8(granted: Boolean): Unit = Unit

fun neliAppLambda11Lambda10(it: Boolean): Unit = Unit

fun neliAppLambda13Lambda12(): Unit = Unit

fun neliAppLambda15Lambda14(): Unit = Unit

/**
 * Reads the pending URI list at call time, so the caller sees the latest value.
 */
private fun neliAppLambda17(pendingStoragePermissionUris: MutableState<List<Uri>>): List<Uri> {
    return pendingStoragePermissionUris.value
}

private fun neliAppLambda18(pendingStoragePermissionUris: MutableState<List<Uri>>, value: List<Uri>) {
    pendingStoragePermissionUris.value = value
}

/**
 * Handles a multi-permission result map. A missing key counts as not granted, because each entry
 * is compared against `true`. For example, `{ACCESS_COARSE_LOCATION=true}` refreshes the location
 * and does nothing else.
 */
fun neliAppLambda21Lambda20(context: Context, grants: Map<String, Boolean>): Unit {
    if (grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
        UserLocationManager.refreshLocation(context)
    }
    // Re-schedule notifications after POST_NOTIFICATIONS is granted (Android 13+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Below API 33 this check is skipped entirely, so notifications are never rescheduled from
        // here on older devices.
        if (grants[Manifest.permission.POST_NOTIFICATIONS] == true) {
            NeliNotificationScheduler.scheduleAllDailyNotifications(context)
        }
    }
    Unit
}

private fun neliAppLambda24(channelToOpenFullscreen: MutableState<LiveChannel?>): LiveChannel? {
    return channelToOpenFullscreen.value
}

private fun neliAppLambda25(channelToOpenFullscreen: MutableState<LiveChannel?>, value: LiveChannel?) {
    channelToOpenFullscreen.value = value
}

fun neliAppLambda27(livePlayerController: MutableState<LivePlayerController?>): LivePlayerController? {
    return livePlayerController.value
}

private fun neliAppLambda28(livePlayerController: MutableState<LivePlayerController?>, value: LivePlayerController?) {
    livePlayerController.value = value
}

/**
 * Opens the selected channel in fullscreen. It records the play in the AI memory store, and
 * records on-demand items (not live broadcasts) as watched movies too. It then reuses the existing
 * controller or builds a new one.
 */
fun neliAppLambda36Lambda35(context: Context, livePlayerController: MutableState<LivePlayerController?>, channelToOpenFullscreen: MutableState<LiveChannel?>, selected: LiveChannel): Unit {
    com.example.ai.NeliAiMemoryStore.recordChannelPlayed(context, selected.name, selected.categories)
    if (!selected.isLiveBroadcast) {
        com.example.ai.NeliAiMemoryStore.recordMovieWatched(context, selected.id)
    }
    // The controller is read before the fullscreen channel is set, so the create-or-switch
    // decision uses the controller as it was before this selection.
    var controller = neliAppLambda27(livePlayerController)
    neliAppLambda25(channelToOpenFullscreen, selected)
    if (controller == null) {
        controller = com.example.player.LivePlayerController(context, selected)
        neliAppLambda28(livePlayerController, controller)
    } else {
        val currentChannel = controller.currentChannel.value
        // The channel switches when the id or the stream URL differs, or when the player is gone.
        // A channel with the same id and URL but a null player still switches, which rebuilds
        // playback.
        if (currentChannel.id != selected.id || currentChannel.streamUrl != selected.streamUrl || controller.player == null) {
            controller.switchChannel(selected)
        }
    }
}

/**
 * Returns the controller for channel `it`, creating one if none exists. Unlike the fullscreen
 * path, this records nothing in the memory store.
 */
fun neliAppLambda38Lambda37(context: Context, livePlayerController: MutableState<LivePlayerController?>, it: LiveChannel): LivePlayerController {
    var controller = neliAppLambda27(livePlayerController)
    if (controller == null) {
        controller = com.example.player.LivePlayerController(context, it)
        neliAppLambda28(livePlayerController, controller)
    } else {
        val currentChannel = controller.currentChannel.value
        // The channel switches when the id or the stream URL differs.
        if (currentChannel.id != it.id || currentChannel.streamUrl != it.streamUrl) {
            controller.switchChannel(it)
        }
    }
    return controller
}

/**
 * Applies the same create-or-switch rule as the function above, plus memory recording. The active
 * fullscreen channel is set last, after the controller is in place.
 */
fun neliAppLambda40Lambda39(context: Context, livePlayerController: MutableState<LivePlayerController?>, activeFullscreenChannel: MutableState<LiveChannel?>, it: LiveChannel): Unit {
    com.example.ai.NeliAiMemoryStore.recordChannelPlayed(context, it.name, it.categories)
    if (!it.isLiveBroadcast) {
        com.example.ai.NeliAiMemoryStore.recordMovieWatched(context, it.id)
    }
    var controller = neliAppLambda27(livePlayerController)
    if (controller == null) {
        controller = com.example.player.LivePlayerController(context, it)
        neliAppLambda28(livePlayerController, controller)
    } else {
        val currentChannel = controller.currentChannel.value
        if (currentChannel.id != it.id || currentChannel.streamUrl != it.streamUrl) {
            controller.switchChannel(it)
        }
    }
    neliAppLambda25(activeFullscreenChannel, it)
}

/**
 * Sets the activity orientation by device class: TVs get landscape, tablets follow the sensor, and
 * phones get portrait.
 */
fun neliAppLambda42Lambda41(context: Context): Unit {
    // A context that is not an `Activity` has no orientation to set, and a finishing or destroyed
    // activity is left alone.
    val activity = context as? android.app.Activity ?: return
    if (activity.isFinishing || activity.isDestroyed) return
    try {
        val isTv = NeliTvDetector.isTelevision(context)
        val configuration = (context as android.app.Activity).resources.configuration
        val sw = configuration.smallestScreenWidthDp
        // A smallest width of 600dp or more counts as a tablet. For example, 600 gives full-sensor
        // rotation, while 599 gives portrait.
        val isTablet = sw >= 600

        val requestedOrientation = when {
            isTv -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isTablet -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The orientation is only assigned when it differs, so repeated calls do not request the
        // same orientation again.
        if (activity.requestedOrientation != requestedOrientation) {
            activity.requestedOrientation = requestedOrientation
        }
    } catch (e: Exception) {
        // Orientation is left unchanged on failure
    }
}

/**
 * Closes the player. It runs the dismiss callback, hides the player, and clears both the
 * controller state and the fullscreen channel. Only then is the old controller released, so
 * nothing reads a controller that is being released.
 */
fun neliAppLambda45Lambda44(onDismiss: () -> Unit, setShowPlayer: (Boolean) -> Unit, context: Context, livePlayerController: MutableState<LivePlayerController?>, channelToOpenFullscreen: MutableState<LiveChannel?>): Unit = run {
    onDismiss()
    setShowPlayer(false)
    val controller = neliAppLambda27(livePlayerController)
    // Clear state before releasing the controller
    neliAppLambda28(livePlayerController, null)
    neliAppLambda25(channelToOpenFullscreen, null)
    // Release via the window's decor view when available
    val androidDecorView = (context as? Activity)?.window?.decorView
    if (controller != null) {
        if (androidDecorView != null) {
            // With a decor view, release runs later on the view's message queue, and any exception
            // it throws is caught and ignored. Without one, release runs immediately on the
            // calling thread.
            androidDecorView.post {
                try { controller.release() } catch (e: Exception) {}
            }
        } else {
            controller.release()
        }
    }
    Unit
}

/**
 * Registers `onDispose` as the global release callback for active playback. It clears the callback
 * to null when the effect leaves composition.
 */
fun neliAppLambda48Lambda47(onDispose: () -> Unit, `$this$DisposableEffect`: DisposableEffectScope): DisposableEffectResult {
    NeliPlaybackReleaseHook.onReleaseActivePlayback = onDispose
    return ReleaseHookDisposable()
}

/**
 * Plain getter and setter for the theme-applied flag.
 */
private fun neliAppLambda52(hasAppliedTheme: MutableState<Boolean>): Boolean {
    return hasAppliedTheme.value
}

private fun neliAppLambda53(hasAppliedTheme: MutableState<Boolean>, value: Boolean) {
    hasAppliedTheme.value = value
}

private fun neliAppLambda55(lastSelectedMediaId: MutableState<Long?>): Long? {
    return lastSelectedMediaId.value
}

private fun neliAppLambda56(lastSelectedMediaId: MutableState<Long?>, value: Long?) {
    lastSelectedMediaId.value = value
}

// Reads the player's current channel at call time.
private fun neliAppLambda186Lambda81(currentChannel: State<LiveChannel>): LiveChannel {
    return currentChannel.value
}

/**
 * The pending state is cleared before the selected id.
 */
fun neliAppLambda59Lambda58(clearPending: () -> Unit, clearSelectedId: () -> Unit): Unit {
    clearPending()
    clearSelectedId()
}

fun neliAppLambda62Lambda61(): Unit = Unit

/**
 * These getter and setter pairs each read or write exactly the state they are given.
 */
private fun neliAppLambda186Lambda65(isHelpRequestDismissed: MutableState<Boolean>): Boolean {
    return isHelpRequestDismissed.value
}

private fun neliAppLambda186Lambda66(isHelpRequestDismissed: MutableState<Boolean>, value: Boolean) {
    isHelpRequestDismissed.value = value
}

private fun neliAppLambda186Lambda69(dismissedAdminAlertMessage: MutableState<Boolean>): Boolean {
    return dismissedAdminAlertMessage.value
}

private fun neliAppLambda186Lambda70(dismissedAdminAlertMessage: MutableState<Boolean>, value: Boolean) {
    dismissedAdminAlertMessage.value = value
}

private fun neliAppLambda186Lambda72(isAdminMessageSheetVisible: MutableState<Boolean>): Boolean {
    return isAdminMessageSheetVisible.value
}

private fun neliAppLambda186Lambda73(isAdminMessageSheetVisible: MutableState<Boolean>, value: Boolean) {
    isAdminMessageSheetVisible.value = value
}

private fun neliAppLambda186Lambda75(isPlayerScreenOpen: MutableState<Boolean>): Boolean {
    return isPlayerScreenOpen.value
}

private fun neliAppLambda186Lambda76(isPlayerScreenOpen: MutableState<Boolean>, value: Boolean) {
    isPlayerScreenOpen.value = value
}

/**
 * Empties the pending storage URIs through `neliAppLambda18` before creating the folder.
 */
fun neliAppLambda186Lambda80Lambda79(triggerCreateFolder: () -> Unit, pendingStoragePermissionUris: MutableState<List<Uri>>): Unit {
    neliAppLambda18(pendingStoragePermissionUris, emptyList())
    triggerCreateFolder()
}

/**
 * Handles returning from the watch page. It reports the current channel to the view model, then
 * either hides the player or resets the player UI.
 */
fun neliAppLambda186Lambda109Lambda88Lambda87(livePlayerController: LivePlayerController, neliViewModel: NeliViewModel, context: Context, restoreDeviceOrientations: () -> Unit, setShowPlayer: (Boolean) -> Unit, resetPlayerUiState: () -> Unit, channelToOpenFullscreen: MutableState<LiveChannel?>): Unit {
    val currentChannel = livePlayerController.currentChannel.value
    neliViewModel.onReturnFromWatchPage(currentChannel)

    val isTvDevice = com.example.ui.tv.NeliTvDetector.isTelevision(context)

    // This is null when no media id is selected or when the repository has no match for the id.
    val selectedMedia = neliViewModel.selectedMediaId.value?.let { mediaId -> com.example.data.MediaContentRepository.getMediaById(mediaId) }
    // Only a known, horizontal, on-demand, non-embedded item on a non-TV device hides the player.
    // For example, a movie on a phone is hidden, while a live channel or a TV device leads to a
    // reset.
    if (!isTvDevice && !currentChannel.isLiveBroadcast && !currentChannel.isEmbedded() && selectedMedia != null && !selectedMedia.isShortDrama) {
        // Hide the player and clear the fullscreen channel
        restoreDeviceOrientations()
        setShowPlayer(false)
        neliAppLambda25(channelToOpenFullscreen, null)
        Unit
    } else {
        // TV, live, embedded, vertical or unknown media: reset the player UI
        resetPlayerUiState()
    }
}

/**
 * Passes the dismissed ad-banner state with null to `neliAppLambda56`.
 */
fun neliAppLambda186Lambda109Lambda90Lambda89(dismissedAdBannerMediaId: MutableState<Long?>): Unit {
    neliAppLambda56(dismissedAdBannerMediaId, null)
}

fun neliAppLambda186Lambda109Lambda92Lambda91(onNavigateHome: () -> Unit): Unit {
    onNavigateHome()
}

/**
 * `neliAppLambda186Lambda70` writes to whatever state it receives, so this call sets the admin
 * message sheet's visibility to true.
 */
fun neliAppLambda186Lambda109Lambda94Lambda93(isAdminMessageSheetVisible: MutableState<Boolean>): Unit {
    neliAppLambda186Lambda70(isAdminMessageSheetVisible, true)
}

/**
 * Toggles the watchlist entry. It uses `activeMediaAnime` when present; otherwise it builds a
 * `MediaContent` from the current channel.
 */
fun neliAppLambda186Lambda109Lambda98Lambda97(it: String, neliViewModel: NeliViewModel, currentChannel: State<LiveChannel>, activeMediaAnime: MediaContent?): Unit {
    val targetMedia = activeMediaAnime ?: run {
        // A blank argument falls back to the channel's own id.
        val realId = if (it.isNotBlank()) it else neliAppLambda186Lambda81(currentChannel).id
        // The name is cut at the first " •". For example, "Show • S1E2" becomes "Show".
        val cleanName = neliAppLambda186Lambda81(currentChannel).name.substringBefore(" •").trim()
        MediaContent(
            id = realId,
            title = cleanName,
            type = if (neliAppLambda186Lambda81(currentChannel).seriesId.isNotBlank()) "series" else "movie",
            posterUrl = neliAppLambda186Lambda81(currentChannel).thumbnailUrl,
            backdropUrl = neliAppLambda186Lambda81(currentChannel).thumbnailUrl,
            streamUrl = neliAppLambda186Lambda81(currentChannel).streamUrl,
            genre = neliAppLambda186Lambda81(currentChannel).categories.firstOrNull().orEmpty().ifBlank { "Drama" },
            quality = "HD",
            rating = "8.0",
            synopsis = neliAppLambda186Lambda81(currentChannel).description
        )
    }
    neliViewModel.toggleWatchlist(targetMedia)
}

/**
 * Adds a download. It uses `activeMediaAnime` or a channel-built item typed "movie" and marked
 * downloaded and offline-available.
 */
fun neliAppLambda186Lambda109Lambda102Lambda101(it: String, neliViewModel: NeliViewModel, currentChannel: State<LiveChannel>, activeMediaAnime: MediaContent?): Unit {
    val targetMedia = activeMediaAnime ?: run {
        val realId = if (it.isNotBlank()) it else neliAppLambda186Lambda81(currentChannel).id
        val cleanName = neliAppLambda186Lambda81(currentChannel).name.substringBefore(" •").trim()
        MediaContent(
            id = realId,
            title = cleanName,
            type = "movie",
            posterUrl = neliAppLambda186Lambda81(currentChannel).thumbnailUrl,
            backdropUrl = neliAppLambda186Lambda81(currentChannel).thumbnailUrl,
            streamUrl = neliAppLambda186Lambda81(currentChannel).streamUrl,
            genre = neliAppLambda186Lambda81(currentChannel).categories.firstOrNull().orEmpty().ifBlank { "Movies" },
            quality = "HD",
            rating = "8.0",
            synopsis = neliAppLambda186Lambda81(currentChannel).description,
            isDownloaded = true,
            localFilePath = neliAppLambda186Lambda81(currentChannel).streamUrl,
            isOfflineAvailable = true
        )
    }
    // In the channel-built case, `localFilePath` holds the stream URL, and the genre falls back to
    // "Movies" when the first category is missing or blank.
    neliViewModel.addDownload(targetMedia)
}
