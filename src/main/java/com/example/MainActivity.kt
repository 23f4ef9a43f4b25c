/*
 * Hosts the whole app screen in Compose and decides what the user sees: the offline local-video
 * player, the full live or on-demand player, or the home screen, with sign-in, greeting,
 * recommendation, deep-link and assistant overlays drawn above. Incoming intents arrive as pending
 * parameters, and launch effects turn them into tab selections or a playing channel, then report
 * them consumed through callbacks. The state that matters most is shared by every effect:
 * activeChannel and sharedPlayerController. One controller is created lazily and reused across
 * channel switches. closeAndReleasePlayback is the single path that tears it down. The host
 * activity is told about playback, full-screen and picture-in-picture eligibility through the on…
 * callbacks.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ads.NeliAdManager
import com.example.ai.NeliAiGlobalHost
import com.example.ai.NeliAiParticleMeshOrb
import com.example.ai.NeliAiVoiceState
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliDeepLinkManager
import com.example.data.NeliDeepLinkRoute
import com.example.data.NeliSubscriptionManager
import com.example.data.UserLocationManager
import com.example.data.resolveWatchItem
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.notifications.FloatingSplitScreenUnsupportedNotice
import com.example.player.LivePlayerController
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import com.example.ui.components.FloatingPipPlayer
import com.example.ui.components.MandatoryGoogleSignInDialog
import com.example.ui.components.NeliFirstTimeWelcomeScreen
import com.example.ui.components.NeliHomepageAutoUpdatePopupDialog
import com.example.ui.components.NeliRecommendedEntryManager
import com.example.ui.components.NeliRecommendedEntryOverlay
import com.example.ui.components.NeliReturningUserContinueBanner
import com.example.ui.components.SystemPipPlayerView
import com.example.ui.components.requiresMandatoryGoogleSignIn
import com.example.ui.screens.EmbeddedChannelWebViewPlayer
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LocalOfflineVideoPlayerScreen
import com.example.ui.screens.PlayerScreen
import com.example.ui.theme.NeliThemeManager
import com.example.ui.tv.LocalTvConfiguration
import com.example.ui.tv.NeliTvDetector
import com.example.ui.tv.NeliTvNumberEntryOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// Root composable: launch effects for permissions, deep links and pending
// content, the player and home screens, and the overlays drawn on top.
@Composable
fun NeliApp(
    isSystemInPipMode: Boolean = false,
    pendingChannelId: String? = null,
    pendingMovieId: String? = null,
    pendingTab: String? = null,
    pendingDeepLinkUri: String? = null,
    onConsumeWebDeepLink: () -> Unit = {},
    pendingExternalLocalVideoUris: List<Uri> = emptyList(),
    onConsumeExternalLocalVideos: () -> Unit = {},
    launchRequestCount: Int = 0,
    homeScrollToTopSignal: Int = 0,
    appForegroundCount: Int = 1,
    assistVoiceTriggerTick: Int = 0,
    externalTvVoiceSearchTick: Int = 0,
    onConsumeDeepLink: () -> Unit = {},
    onActivePlaybackChanged: (Boolean) -> Unit = {},
    onFullScreenPlayerStateChanged: (Boolean) -> Unit = {},
    onYoutubeEmbedStateChanged: (Boolean) -> Unit = {},
    onRequestPictureInPicture: () -> Unit = {},
    onPipPlayerClosed: () -> Unit = {},
    neliViewModel: NeliViewModel = viewModel(),
    floatingPipRequestTick: Int = 0
) {
    // Used for permission checks, preferences, the player controller and casting to Activity for
    // orientation, window insets and ads.
    val context = LocalContext.current

    // A non-empty list takes over the whole screen with the offline player, ahead of any channel
    // playback.
    var activeLocalVideoUris by remember { mutableStateOf(emptyList<Uri>()) }

    // Copies the external URIs into local state before consuming them, so clearing the caller's
    // pending list does not close the player.
    LaunchedEffect(pendingExternalLocalVideoUris) {
        if (pendingExternalLocalVideoUris.isNotEmpty()) {
            activeLocalVideoUris = pendingExternalLocalVideoUris
            onConsumeExternalLocalVideos()
        }
    }

    // Location is refreshed only when coarse location comes back granted, and daily notifications
    // are scheduled once POST_NOTIFICATIONS is granted; denied or missing results change nothing.
    val runtimePermissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        neliAppLambda21Lambda20(context, results)
    }

    // Runs once per composition of NeliApp. Location is initialized right away, whether or not the
    // permission is already held.
    LaunchedEffect(Unit) {
        UserLocationManager.initialize(context)
        val isTv = NeliTvDetector.isTelevision(context)

        // Collects only permissions that are still missing, so a device with everything granted
        // never sees a request.
        val permissionsToRequest = buildList {
            // Location is requested on phones only
            if (!isTv && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }

            // POST_NOTIFICATIONS exists from API 33
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Nothing to request, so the delay and the launcher are skipped entirely.
        if (permissionsToRequest.isEmpty()) return@LaunchedEffect
        // Waits 1.2 seconds after first composition before asking for permissions.
        delay(1200)
        // launch throws if the launcher is no longer registered; the exception is swallowed and no
        // permissions are requested.
        try {
            runtimePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
        } catch (t: Throwable) {
            // The launcher may already be unregistered
        }
    }

    // The channel being played; null means no player UI. Deep links, home and overlays all write
    // it through startOrSwitchChannel or closeAndReleasePlayback.
    var activeChannel by remember { mutableStateOf<LiveChannel?>(null) }
    // One controller shared by inline and full-screen players, created lazily on first
    // non-embedded playback and released only through the paths below.
    val sharedPlayerControllerDelegate = remember { mutableStateOf<LivePlayerController?>(null) }
    var sharedPlayerController by sharedPlayerControllerDelegate

    // Releases whatever controller is current at disposal, since the disposable reads the state
    // value at that moment and not at setup.
    DisposableEffect(Unit) {
        SharedPlayerDisposable(sharedPlayerControllerDelegate)
    }

    // Read on every recomposition, so a change in the theme manager's setting is picked up the
    // next time NeliApp recomposes.
    val isPipAllowed = NeliThemeManager.isPipModeAllowed()

    // Recomputes the host's picture-in-picture eligibility whenever the channel, controller or
    // global setting changes.
    LaunchedEffect(activeChannel, sharedPlayerController, isPipAllowed) {
        val channel = activeChannel
        // Embedded channels of the YouTube kind and channels that forbid PiP both block it; with
        // no channel nothing blocks.
        val blocksPip = channel != null && (
            channel.isYoutubeEmbedded() ||
            !channel.isPipAllowedForChannel()
        )
        onYoutubeEmbedStateChanged(blocksPip)

        // && binds tighter than ||: a native channel needs a controller, an embedded channel needs
        // none. Example: embedded channel allowing PiP with no controller gives true.
        val canEnterPip = (channel?.isPipAllowedForChannel() ?: false) &&
            (channel != null && sharedPlayerController != null || channel?.isEmbedded() == true)

        // Eligible only when the channel allows it, the app-wide setting allows it and nothing
        // blocks it.
        onActivePlaybackChanged(canEnterPip && isPipAllowed && !blocksPip)
    }

    // Keeps the controller's background-loading state in step with system PiP; it runs again when
    // a new controller appears.
    LaunchedEffect(isSystemInPipMode, sharedPlayerController) {
        sharedPlayerController?.setBackgroundLoadingState(false, isSystemInPipMode)
    }

    // Media selected in the view model; together with activeChannel it decides when the shared
    // player may be dropped.
    val selectedMediaId by neliViewModel.selectedMediaId.collectAsState()

    // Embedded channels play in a web view, so they never create or touch the native controller;
    // only activeChannel is updated.
    val startOrSwitchChannel: (LiveChannel) -> Unit = remember(context) {
        { channel ->
            if (!channel.isEmbedded()) {
                // Reuses the existing controller so switching channels does not create a second
                // player.
                val controller = sharedPlayerController
                    ?: LivePlayerController(context).also { sharedPlayerController = it }
                controller.playChannel(channel)
            }
            activeChannel = channel
        }
    }

    // Play on a detail page (TV, a downloaded copy, a series episode in full screen) reaches the
    // view model, which hands the channel here.
    val pendingPlayback by neliViewModel.pendingPlayback.collectAsState()
    LaunchedEffect(pendingPlayback) {
        pendingPlayback?.let { channel ->
            neliViewModel.consumePendingPlayback()
            startOrSwitchChannel(channel)
        }
    }

    // Hands the home screen the shared controller, creating it on first use; the channel argument
    // is ignored.
    val obtainSharedPlayerController: (LiveChannel) -> LivePlayerController = remember(context) {
        { _ ->
            sharedPlayerController
                ?: LivePlayerController(context).also { sharedPlayerController = it }
        }
    }

    // Creates a controller if needed without calling playChannel, so playback already running
    // inline carries on in the full player.
    val expandInlinePlayer: (LiveChannel) -> Unit = remember(context) {
        { channel ->
            if (sharedPlayerController == null) {
                sharedPlayerController = LivePlayerController(context)
            }
            activeChannel = channel
        }
    }

    // Puts the activity back to unspecified orientation; a non-Activity context makes this a
    // no-op.
    val restoreBrowseOrientationImmediately: () -> Unit = remember(context) {
        {
            (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Stops every player surface and clears the active channel
    val closeAndReleasePlayback: () -> Unit = remember(restoreBrowseOrientationImmediately, onActivePlaybackChanged, context) {
        {
            // Orientation and host notification come first so the browse layout is restored before
            // the player state disappears.
            restoreBrowseOrientationImmediately()
            onActivePlaybackChanged(false)
            // Clearing the reference after release keeps later code from reusing a released
            // controller; the next playback creates a fresh one.
            sharedPlayerController?.release()
            sharedPlayerController = null
            activeChannel = null
        }
    }

    // Runs when NeliApp leaves composition, and also when the remembered closer is rebuilt because
    // one of its keys changed.
    DisposableEffect(closeAndReleasePlayback) {
        onDispose { closeAndReleasePlayback() }
    }

    // The host calls this hook when the system PiP window is closed; cleared on dispose.
    DisposableEffect(closeAndReleasePlayback) {
        neliAppLambda48Lambda47(closeAndReleasePlayback, this)
    }

    // Release the shared player once nothing is playing or selected any more
    LaunchedEffect(activeChannel, selectedMediaId) {
        // The controller may outlive the full player while inline playback is selected; once
        // neither a channel nor a media item is selected it is released.
        if (activeChannel == null && selectedMediaId == null && sharedPlayerController != null) {
            closeAndReleasePlayback()
        }
    }

    // Handles launch intents that name a tab, a channel or a movie; it runs again whenever any of
    // the three changes.
    LaunchedEffect(pendingChannelId, pendingMovieId, pendingTab) {
        if (!pendingTab.isNullOrBlank()) {
            // Matches on the enum name or its label, ignoring case, so "live_tv" and the displayed
            // label both work; an unknown value selects nothing.
            val mappedTab = BottomNavTab.entries.firstOrNull {
                it.name.equals(pendingTab, ignoreCase = true) || it.label.equals(pendingTab, ignoreCase = true)
            }
            if (mappedTab != null) {
                neliViewModel.selectTab(mappedTab)
            }
            // A tab-only link is consumed here; links that also carry an id are consumed only
            // after a match is played.
            if (pendingChannelId.isNullOrBlank() && pendingMovieId.isNullOrBlank()) {
                onConsumeDeepLink()
            }
        }

        // A channel id wins over a movie id when both are present.
        if (!pendingChannelId.isNullOrBlank()) {
            // Falls back to the current live list: exact id ignoring case, or a name containing
            // the id with dashes as spaces. Example: "news-24" matches a channel named "World News
            // 24".
            val match = ChannelRepository.getChannelById(pendingChannelId)
                        ?: ChannelRepository.liveChannelsFlow.value.firstOrNull {
                            it.id.equals(pendingChannelId, ignoreCase = true) ||
                            it.name.contains(pendingChannelId.replace("-", " "), ignoreCase = true)
                        }
            if (match != null) {
                startOrSwitchChannel(match)
                onConsumeDeepLink()
            }
        } else if (!pendingMovieId.isNullOrBlank()) {
            // An unknown movie id falls back to the first of three recent non-adult titles, so the
            // link still opens something playable.
            val match = MediaContentRepository.getMediaById(pendingMovieId)
                        ?: MediaContentRepository.getLatest2026NonAdultMovies(3).firstOrNull()
            // Items without a stream URL are not played and the deep link stays unconsumed.
            if (match != null && match.streamUrl.isNotBlank()) {
                startOrSwitchChannel(match.toPlayableChannel())
                onConsumeDeepLink()
            }
        }
    }

    // Drives the full-screen loading overlay at the end of the layout while a watch token is being
    // resolved.
    var isResolvingDeepLink by remember { mutableStateOf(false) }
    // Start position handed to PlayerScreen; the player clears it through its callback once
    // applied, so a later channel starts from zero.
    var deepLinkInitialSeekMs by remember { mutableStateOf<Long?>(null) }

    LaunchedEffect(pendingDeepLinkUri) {
        // Blank or null URIs end the effect before anything is parsed or consumed.
        val uri = pendingDeepLinkUri?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        val parsedRoute = NeliDeepLinkManager.parseUri(uri)
        // A watch link is resolved before the link is consumed: consuming changes this effect's
        // key, which would cancel a lookup still running. At a cold start the lookup waits for
        // the first catalogue load, which holds the link's title.
        val resolved = (parsedRoute as? NeliDeepLinkRoute.Watch)?.let { route ->
            isResolvingDeepLink = true
            // The finally block clears the overlay even if resolution throws or the effect is
            // cancelled.
            try {
                MediaContentRepository._hasSyncedRealFirebaseMovies.first { it }
                resolveWatchItem(route.token, NeliDeepLinkManager.WEB_BASE_URL)
            } finally {
                isResolvingDeepLink = false
            }
        }
        onConsumeWebDeepLink()

        when (parsedRoute) {
            is NeliDeepLinkRoute.Watch -> {
                if (resolved == null) {
                    // A failed deep link must not leave a player running behind the home screen
                    if (activeChannel != null) closeAndReleasePlayback()
                    neliViewModel.openGenreFilter(null)
                    neliViewModel.selectTab(BottomNavTab.HOME)
                    Toast.makeText(context, "Content not found — returning to NeliPlay Home", Toast.LENGTH_SHORT).show()
                    return@LaunchedEffect
                }

                val media = resolved.media
                val rawEpisodes = resolved.episodes
                // When the resolved item carries no episodes, the series episodes come from the
                // repository by media id.
                val effectiveEpisodes = if (rawEpisodes.isEmpty()) {
                    MediaContentRepository.getEpisodesForSeries(media.id)
                } else {
                    rawEpisodes
                }

                var targetEpisode: EpisodeItem? = null
                // Picks the target episode in three steps. Example: S2E3 requested; first exactly
                // S2E3, then episode 3 of any season, then the first episode in the list.
                if (parsedRoute.episodeNumber != null && effectiveEpisodes.isNotEmpty()) {
                    targetEpisode = effectiveEpisodes.find {
                        (parsedRoute.seasonNumber == null || it.seasonNumber == parsedRoute.seasonNumber) &&
                        it.episodeNumber == parsedRoute.episodeNumber
                    } ?: effectiveEpisodes.find {
                        it.episodeNumber == parsedRoute.episodeNumber
                    } ?: effectiveEpisodes.firstOrNull()
                }

                neliViewModel.openGenreFilter(null)
                neliViewModel.openMediaDetails(media.id)

                // Only links with an episode or a resume time start playback; a plain watch link
                // just opens the details page.
                if (parsedRoute.episodeNumber != null || parsedRoute.resumeSeconds != null) {
                    val targetChannel = targetEpisode?.toPlayableChannel(media.title)
                        ?: media.toPlayableChannel()

                    if (targetChannel.streamUrl.isNotBlank()) {
                        // Seconds become milliseconds; zero or negative resume values give null.
                        // Example: 90 becomes 90000.
                        val seekMs = parsedRoute.resumeSeconds?.takeIf { it > 0L }?.times(1000L)
                        deepLinkInitialSeekMs = seekMs
                        startOrSwitchChannel(targetChannel)
                    }
                } else {
                    // Details-only link: any running playback is closed so the details page is not
                    // hidden behind the player.
                    if (activeChannel != null) closeAndReleasePlayback()
                }
            }
            is NeliDeepLinkRoute.Live -> {
                // A resolved live channel always starts from the live edge, so a previous seek
                // value is cleared first.
                val resolvedChannel = NeliDeepLinkManager.resolveLiveChannel(parsedRoute.token)
                if (resolvedChannel != null) {
                    deepLinkInitialSeekMs = null
                    startOrSwitchChannel(resolvedChannel)
                } else {
                    if (activeChannel != null) closeAndReleasePlayback()
                    neliViewModel.openGenreFilter(null)
                    neliViewModel.selectTab(BottomNavTab.LIVE_TV)
                    Toast.makeText(context, "Live channel not found — showing Live TV", Toast.LENGTH_SHORT).show()
                }
            }
            is NeliDeepLinkRoute.CatalogTab -> {
                if (activeChannel != null) closeAndReleasePlayback()
                // The "live" slug goes to the Live TV tab; any other slug opens Home with a genre
                // filter mapped from it.
                if (parsedRoute.tabSlug == "live") {
                    neliViewModel.openGenreFilter(null)
                    neliViewModel.selectTab(BottomNavTab.LIVE_TV)
                } else {
                    neliViewModel.selectTab(BottomNavTab.HOME)
                    neliViewModel.openGenreFilter(NeliDeepLinkManager.mapCatalogTabToGenreTitle(parsedRoute.tabSlug))
                }
            }
            is NeliDeepLinkRoute.Filter -> {
                if (activeChannel != null) closeAndReleasePlayback()
                neliViewModel.selectTab(BottomNavTab.HOME)
                // The filter type and value are mapped to a genre title shown on Home.
                neliViewModel.openGenreFilter(NeliDeepLinkManager.mapFilterToGenreTitle(parsedRoute.filterType, parsedRoute.value))
            }
            is NeliDeepLinkRoute.Search -> {
                if (activeChannel != null) closeAndReleasePlayback()
                neliViewModel.openGenreFilter(null)
                neliViewModel.selectTab(BottomNavTab.DISCOVERY)
                neliViewModel.updateDiscoverySearchQuery(parsedRoute.query)
            }
            else -> {
                if (activeChannel != null) closeAndReleasePlayback()
                neliViewModel.openGenreFilter(null)
                neliViewModel.selectTab(BottomNavTab.HOME)
            }
        }
    }

    // ── SYSTEM PIP: only the player surface is drawn ────────────────
    val pipController = sharedPlayerController
    // In system PiP only a channel that allows PiP gets the bare player; otherwise the normal
    // layout below is drawn.
    if (isSystemInPipMode && activeChannel != null && activeChannel!!.isPipAllowedForChannel()) {
        val closePipPlayback: () -> Unit = {
            closeAndReleasePlayback()
            onPipPlayerClosed()
        }
        // Embedded channels use their web view even in PiP, and the early return skips every
        // overlay.
        if (activeChannel!!.isEmbedded()) {
            EmbeddedChannelWebViewPlayer(activeChannel!!, closePipPlayback)
            return
        }
        // A native channel without a controller falls through to the regular layout.
        if (pipController != null) {
            SystemPipPlayerView(pipController, {}, closePipPlayback)
            return
        }
    }

    // ── FLOATING PIP: the host asks for it where the device has no system PiP ──
    // The channel plays on in a floating window over the browsing screens; another channel, or
    // none, ends it.
    var isFloatingPipOpen by remember { mutableStateOf(false) }
    LaunchedEffect(floatingPipRequestTick) {
        if (floatingPipRequestTick > 0 && activeChannel != null && sharedPlayerController != null) isFloatingPipOpen = true
    }
    LaunchedEffect(activeChannel) { isFloatingPipOpen = false }

    // ── MAIN CONTENT BOX ────────────────────────────────────────────

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Snapshots of the state so the branches below see one consistent pair during this
        // composition.
        val playerChannel = activeChannel
        val playerController = sharedPlayerController
        // The full player shows only when both exist, or for an embedded channel, which plays in
        // its web page; a controller with no channel means inline playback on home.
        val showFullPlayer = playerChannel != null && (playerController != null || playerChannel.isEmbedded()) && !isFloatingPipOpen

        // Remembers that the full player was open, so browse chrome is restored only on a real
        // exit and not on first launch.
        var wasInFullPlayer by remember { mutableStateOf(false) }
        LaunchedEffect(showFullPlayer, isSystemInPipMode) {
            onFullScreenPlayerStateChanged(showFullPlayer && !isSystemInPipMode)
            // While in system PiP the exit path is skipped, so returning from PiP does not reset
            // orientation or bars.
            if (showFullPlayer) {
                wasInFullPlayer = true
            } else if (wasInFullPlayer && !isSystemInPipMode) {
                wasInFullPlayer = false
                restoreBrowseOrientationImmediately()
                val activity = context as? Activity
                if (activity != null) {
                    // Re-apply immersive browse chrome once the player layout is gone
                    activity.window?.decorView?.post {
                        try {
                            val decorView = activity.window?.decorView ?: return@post
                            decorView.scrollTo(0, 0)
                            decorView.translationY = 0f
                            val insetsController = WindowCompat.getInsetsController(activity.window, decorView)
                            insetsController.systemBarsBehavior =
                                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                            insetsController.hide(
                                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
                            )
                            val lightMode = NeliThemeManager.isLightMode()
                            insetsController.isAppearanceLightStatusBars = lightMode
                            insetsController.isAppearanceLightNavigationBars = lightMode
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        // Set from the player and read by home to open downloads; home clears it through its
        // callback.
        var openDownloadsFromPlayer by remember { mutableStateOf(false) }
        var homeSettingsRequested by remember { mutableStateOf(false) }
        // The player's downloads button leaves the player for the library; home clears the flag.
        // A title's detail page would stay in front of the library, so it is closed too.
        LaunchedEffect(openDownloadsFromPlayer) {
            if (openDownloadsFromPlayer) {
                closeAndReleasePlayback()
                neliViewModel.clearSelectedMedia()
                neliViewModel.selectTab(BottomNavTab.LIBRARY)
                openDownloadsFromPlayer = false
            }
        }
        // A launcher re-tap while running brings the home tab back to its top.
        LaunchedEffect(homeScrollToTopSignal) {
            if (homeScrollToTopSignal > 0) {
                neliViewModel.selectTab(BottomNavTab.HOME)
                neliViewModel.homeMoviesListState.scrollToItem(0)
            }
        }
        var isPlayerAiPanelOpen by remember { mutableStateOf(false) }
        // The assistant's setup screen, and its one-shot request for home's premium page.
        var isAiSetupOpen by remember { mutableStateOf(false) }
        var isPremiumRequestedByAi by remember { mutableStateOf(false) }
        val watchlistIds by neliViewModel.watchlistIds.collectAsState()
        val downloadedIds by neliViewModel.downloadedIds.collectAsState()

        // Offline local playback takes priority over any active channel.
        if (activeLocalVideoUris.isNotEmpty()) {
            LocalOfflineVideoPlayerScreen(
                activeLocalVideoUris,
                onClose = {
                    restoreBrowseOrientationImmediately()
                    activeLocalVideoUris = emptyList()
                }
            )
        } else if (playerChannel != null && playerChannel.isEmbedded() && !isFloatingPipOpen) {
            EmbeddedChannelWebViewPlayer(playerChannel, closeAndReleasePlayback)
        } else if (playerChannel != null && playerController != null && !isFloatingPipOpen) {
            // The controller may move to another item, such as the next episode, so watchlist
            // state follows its current channel and not playerChannel.
            val currentPlayerChannel by playerController.currentChannel.collectAsState()
            // Prefers the series id; otherwise strips the prefixes. Example: seriesId blank and id
            // "ep_42" gives "42".
            val watchlistKey = remember(currentPlayerChannel.seriesId, currentPlayerChannel.id) {
                currentPlayerChannel.seriesId.ifBlank {
                    currentPlayerChannel.id.removePrefix("ep_").removePrefix("dl_")
                }
            }
            // Blank keys are never treated as in the watchlist.
            val isInWatchlist = remember(watchlistIds, watchlistKey) {
                watchlistKey.isNotBlank() && watchlistIds.contains(watchlistKey)
            }
            // Animates between 1 and 1.035 scale over 320 ms depending on isPlayerAiPanelOpen.
            val playerScale by animateFloatAsState(
                targetValue = if (isPlayerAiPanelOpen) 1.035f else 1f,
                animationSpec = tween(durationMillis = 320),
                label = "player_ai_grow_scale"
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(scaleX = playerScale, scaleY = playerScale)
            ) {
                // The close callback restores orientation and clears playback through the shared
                // closer.
                PlayerScreen(
                    playerChannel,
                    {
                        restoreBrowseOrientationImmediately()
                        onActivePlaybackChanged(false)
                        closeAndReleasePlayback()
                    },
                    Modifier,
                    playerController,
                    deepLinkInitialSeekMs,
                    { deepLinkInitialSeekMs = null },
                    { onRequestPictureInPicture() },
                    { openDownloadsFromPlayer = true },
                    isInWatchlist,
                    downloadedIds,
                    { media -> neliViewModel.toggleWatchlist(MediaContentRepository.getMediaById(watchlistKey) ?: media) },
                    { media -> neliViewModel.startDownload(media) },
                    { episode -> neliViewModel.downloadEpisode(MediaContentRepository.getMediaById(episode.seriesId), episode) },
                    { media, episodes -> neliViewModel.downloadSeason(media, episodes) }
                )
            }
        } else {
            // Home gets the shared controller and its factory so inline previews reuse the player
            // that the full screen later shows.
            HomeScreen(
                { channel -> startOrSwitchChannel(channel) },
                Modifier,
                neliViewModel,
                sharedPlayerController,
                obtainSharedPlayerController,
                expandInlinePlayer,
                {
                    // Stops inline playback only if something exists to release.
                    if (activeChannel != null || sharedPlayerController != null) {
                        closeAndReleasePlayback()
                    }
                },
                initialShowPremium = isPremiumRequestedByAi,
                onConsumeInitialShowPremium = { isPremiumRequestedByAi = false },
                onExit = { homeSettingsRequested = true },
                onMediaPicked = { uris -> activeLocalVideoUris = uris },
                externalTvVoiceSearchTick = externalTvVoiceSearchTick
            )
        }
        if (isFloatingPipOpen && playerController != null) {
            FloatingPipPlayer(playerController, { isFloatingPipOpen = false }, closeAndReleasePlayback)
        }

        val currentUser by neliViewModel.currentUser.collectAsState()
        val mediaCatalog by neliViewModel.mediaCatalog.collectAsState()
        val hasResolvedInitialAuth by neliViewModel.hasResolvedInitialAuth.collectAsState()
        val isAuthLoading by neliViewModel.isAuthLoading.collectAsState()
        val authError by neliViewModel.authError.collectAsState()

        // Either source can mark the device as a TV; TV mode skips sign-in, greetings,
        // recommendations and the launch ad.
        val isTvMode = LocalTvConfiguration.current.isTvDevice() || NeliTvDetector.isTelevision(context)
        // Sign-in is required only after the first auth check has finished and never while offline
        // videos play.
        val needsMandatorySignIn = !isTvMode &&
            activeLocalVideoUris.isEmpty() &&
            hasResolvedInitialAuth &&
            requiresMandatoryGoogleSignIn(currentUser, isTvMode)

        // Tries a silent sign-in each time a mandatory sign-in becomes needed.
        LaunchedEffect(hasResolvedInitialAuth, needsMandatorySignIn, isTvMode) {
            if (!isTvMode && hasResolvedInitialAuth && needsMandatorySignIn) {
                neliViewModel.trySilentGoogleAutoSignIn(context)
            }
        }

        // Private preferences holding the flag that marks the first-time welcome as completed.
        val onboardingPrefs: SharedPreferences = remember(context) {
            context.getSharedPreferences("neli_onboarding_welcome_prefs", Context.MODE_PRIVATE)
        }
        // Session-only flags; they are lost when NeliApp leaves composition, so greetings are
        // evaluated once per composition.
        var hadSeenAuthPageThisSession by remember { mutableStateOf(false) }
        var showFirstTimeWelcome by remember { mutableStateOf(false) }
        var showReturningContinueBanner by remember { mutableStateOf(false) }
        var hasEvaluatedSessionGreeting by remember { mutableStateOf(false) }

        // Greets a signed-in user once per session: first-time welcome after the
        // sign-in page, otherwise the returning-user banner
        LaunchedEffect(hasResolvedInitialAuth, needsMandatorySignIn, currentUser?.uid, isTvMode) {
            // Example: sign-in page shown, then sign-in with the flag unset gives the welcome;
            // already signed in gives the banner.
            if (!isTvMode && hasResolvedInitialAuth) {
                if (needsMandatorySignIn) {
                    hadSeenAuthPageThisSession = true
                } else if (currentUser != null && !hasEvaluatedSessionGreeting) {
                    hasEvaluatedSessionGreeting = true
                    // Read once per session; the greeting is not re-evaluated when the user
                    // changes.
                    val hasCompletedFirstWelcome = onboardingPrefs.getBoolean("has_completed_first_welcome", false)
                    if (hadSeenAuthPageThisSession && !hasCompletedFirstWelcome) {
                        showFirstTimeWelcome = true
                    } else {
                        // Users who skip the sign-in page are marked complete so they never see
                        // the first-time welcome later.
                        onboardingPrefs.edit().putBoolean("has_completed_first_welcome", true).apply()
                        showReturningContinueBanner = true
                    }
                }
            }
        }

        // At most one recommendation is shown; while it is non-null the loop below skips new
        // slots.
        var activeRecommendedOverlayMovie by remember { mutableStateOf<MediaContent?>(null) }

        // Checks every minute whether a recommendation popup slot is due
        LaunchedEffect(
            appForegroundCount,
            hasResolvedInitialAuth,
            needsMandatorySignIn,
            showFirstTimeWelcome,
            showFullPlayer,
            mediaCatalog.size,
            currentUser?.uid
        ) {
            // Any blocking state ends this run; the effect starts over when one of its keys
            // changes.
            if (isTvMode || !hasResolvedInitialAuth || needsMandatorySignIn || showFirstTimeWelcome ||
                showFullPlayer || mediaCatalog.isEmpty()
            ) {
                return@LaunchedEffect
            }
            while (true) {
                val slot = NeliRecommendedEntryManager.getActivePopupSlotIfDue(context)
                // A due slot is ignored while an overlay is still open.
                if (slot != null && activeRecommendedOverlayMovie == null) {
                    // Signed-in users seed picks with their uid; others use a per-device salt, so
                    // choices stay stable for the same user.
                    val userSeed = currentUser?.uid?.takeIf { it.isNotBlank() }
                        ?: NeliRecommendedEntryManager.getOrCreateDeviceSalt(context).toString()
                    val movie = NeliRecommendedEntryManager.pickRecommendedMovieForUser(
                        context,
                        mediaCatalog,
                        userSeed,
                        slotHourEat = slot
                    )
                    if (movie != null) {
                        activeRecommendedOverlayMovie = movie
                        // A slot is marked handled only when a movie was picked, so an empty pick
                        // is retried on the next check.
                        NeliRecommendedEntryManager.markSlotHandled(context, slot, movie.id)
                    }
                }
                delay(60_000L)
            }
        }

        // Ensures the app-open ad is requested at most once per composition of NeliApp.
        var hasShownLaunchAppOpenAd by remember { mutableStateOf(false) }
        LaunchedEffect(hasResolvedInitialAuth, needsMandatorySignIn, showFullPlayer, isTvMode) {
            if (!isTvMode && !hasShownLaunchAppOpenAd && hasResolvedInitialAuth &&
                !needsMandatorySignIn && !showFullPlayer
            ) {
                // Set before the call, so a recomposition during the ad request cannot trigger a
                // second one.
                hasShownLaunchAppOpenAd = true
                val activity = context as? Activity
                if (activity != null) {
                    NeliAdManager.showAppOpenAdIfAvailable(activity)
                }
            }
        }

        // The full player hides the sign-in dialog and the welcome; they return once the player
        // closes.
        if (needsMandatorySignIn && !showFullPlayer) {
            MandatoryGoogleSignInDialog(
                isAuthLoading,
                authError,
                { neliViewModel.signInWithGoogle(context) },
                { email, password -> neliViewModel.signInWithEmail(email, password) },
                { name, email, password -> neliViewModel.registerWithEmail(name, email, password) },
                Modifier,
                { email, code -> neliViewModel.verifyEmailCode(email, code) },
                { email, code, newPassword -> neliViewModel.resetPassword(email, code, newPassword) },
                { neliViewModel.clearAuthError() },
                onPhoneSignIn = { phone, password -> onPhoneSignInRequested(neliViewModel, phone, password) },
                onPhoneSignUp = { name, phone, password -> onPhoneSignUpRequested(neliViewModel, name, phone, password) },
                onGuestSignIn = { name -> neliViewModel.signInAsGuest(name) }
            )
        } else if (showFirstTimeWelcome && !showFullPlayer) {
            // Finishing the welcome persists completion so it is not shown again.
            NeliFirstTimeWelcomeScreen(currentUser?.realName ?: "") {
                onboardingPrefs.edit().putBoolean("has_completed_first_welcome", true).apply()
                showFirstTimeWelcome = false
            }
        }

        // The banner controls its own visibility through the flag passed first.
        if (!needsMandatorySignIn && !showFirstTimeWelcome && !showFullPlayer) {
            NeliReturningUserContinueBanner(
                showReturningContinueBanner,
                currentUser?.realName ?: "",
                { showReturningContinueBanner = false },
                Modifier.align(Alignment.TopCenter)
            )
        }

        val recommendedMovie = activeRecommendedOverlayMovie
        // Play starts the movie as a channel; the other action opens its details; both dismiss the
        // overlay first.
        if (recommendedMovie != null && !needsMandatorySignIn && !showFirstTimeWelcome && !showFullPlayer) {
            NeliRecommendedEntryOverlay(
                recommendedMovie,
                true,
                { activeRecommendedOverlayMovie = null },
                { movie ->
                    activeRecommendedOverlayMovie = null
                    startOrSwitchChannel(movie.toPlayableChannel())
                },
                { movie ->
                    activeRecommendedOverlayMovie = null
                    neliViewModel.openMediaDetails(movie.id)
                }
            )
        }

        // TV devices get a number-entry overlay that switches channels directly from the live
        // list.
        if (isTvMode) {
            val liveChannels by neliViewModel.liveChannels.collectAsState()
            NeliTvNumberEntryOverlay(
                liveChannels,
                { channel -> startOrSwitchChannel(channel) },
                Modifier.align(Alignment.TopEnd)
            )
        }

        // On a phone's home tab the assistant's orb waits in the corner; a tap opens its setup
        // screen, where a command is typed or spoken.
        val selectedTab by neliViewModel.selectedTab.collectAsState()
        if (!isTvMode && selectedTab == BottomNavTab.HOME && !needsMandatorySignIn && !showFirstTimeWelcome && !showFullPlayer) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 84.dp)
                    .clip(CircleShape)
                    .clickable { isAiSetupOpen = true }
                    .testTag("neli_ai_orb")
            ) {
                NeliAiParticleMeshOrb(NeliAiVoiceState.Idle, 48.dp, null)
            }
        }

        // Drawn unconditionally above everything else in the box.
        NeliHomepageAutoUpdatePopupDialog()
        FloatingSplitScreenUnsupportedNotice()

        // The assistant sits above the app and works on the same channel and controller; the
        // player grows while it is active there, and its unlock card asks home for the premium
        // page.
        val subscription by NeliSubscriptionManager.subscriptionState.collectAsState()
        NeliAiGlobalHost(
            isOpen = isAiSetupOpen,
            onSetOpen = { isAiSetupOpen = it },
            neliViewModel = neliViewModel,
            activeChannel = activeChannel,
            playerController = sharedPlayerController,
            isTvDevice = isTvMode,
            isSubscribed = subscription.isActiveNow(),
            onPlayChannel = startOrSwitchChannel,
            onClosePlayer = closeAndReleasePlayback,
            onOpenSubscription = {
                closeAndReleasePlayback()
                isPremiumRequestedByAi = true
            },
            onAiActiveInPlayerChanged = { isPlayerAiPanelOpen = it },
            assistVoiceTriggerTick = assistVoiceTriggerTick
        )

        // Declared last so the loading overlay covers every other layer while a watch link
        // resolves.
        if (isResolvingDeepLink) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xB8080412))
                    .testTag("deep_link_loading_overlay"),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xEE140928))
                        .border(1.dp, Color(0x44FF2E93), RoundedCornerShape(18.dp))
                        .padding(horizontal = 26.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(34.dp),
                        color = Color(0xFFFF2E93),
                        strokeWidth = 3.dp
                    )
                    Text(
                        text = "Opening NeliPlay link...",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
