package com.example.ai

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import com.example.ui.tv.tvGeminiFocusable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Hosts the assistant for the whole app. It collects catalog, user and memory-store flows, and
 * routes each parsed command through executeAiAction. It owns one voice controller whose callbacks
 * mute and restore the player and drive the caption and glow state. It then draws the edge-glow
 * overlay, an optional TV orb, the setup screen and the dictation screen from that shared state.
 */
@Composable
fun NeliAiGlobalHost(
    isOpen: Boolean,
    onSetOpen: (Boolean) -> Unit,
    neliViewModel: NeliViewModel,
    activeChannel: LiveChannel?,
    playerController: LivePlayerController?,
    isTvDevice: Boolean,
    isSubscribed: Boolean,
    onPlayChannel: (LiveChannel) -> Unit,
    onClosePlayer: () -> Unit,
    onOpenSubscription: () -> Unit = {},
    onAiActiveInPlayerChanged: (Boolean) -> Unit = {},
    assistVoiceTriggerTick: Int = 0
) {
    // Many memory-store writes and the overlay service below need this context, and it is also the
    // key that decides when the voice controller is rebuilt.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the host leaves composition, so a pending
    // command or deferred glow check never outlives it.
    val scope = rememberCoroutineScope()

    // Init memory store
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, not on every recomposition.
        NeliAiMemoryStore.initialize(context)
    }

    // Existing states
    val liveChannels by neliViewModel.liveChannels.collectAsState()
    val mediaCatalog by neliViewModel.mediaCatalog.collectAsState()
    val downloads by neliViewModel.downloads.collectAsState()
    val currentUser by neliViewModel.currentUser.collectAsState()

    // AI Memory & Preferences
    val learnedAliases by NeliAiMemoryStore.learnedAliases.collectAsState()
    val channelPlayCounts by NeliAiMemoryStore.channelPlayCounts.collectAsState()
    val totalInteractions by NeliAiMemoryStore.totalInteractions.collectAsState()
    val isHandsFreeEnabled by NeliAiMemoryStore.isHandsFreeEnabled.collectAsState()
    val isVoiceReplyEnabled by NeliAiMemoryStore.isVoiceReplyEnabled.collectAsState()
    val isOverlayBallEnabled by NeliAiMemoryStore.isOverlayBallEnabled.collectAsState()
    val isLockScreenWakeEnabled by NeliAiMemoryStore.isLockScreenWakeEnabled.collectAsState()
    val isVoiceCancellationEnabled by NeliAiMemoryStore.isVoiceCancellationEnabled.collectAsState()
    val isCaptionsEnabled by NeliAiMemoryStore.isCaptionsEnabled.collectAsState()
    val isPowerButtonWakeEnabled by NeliAiMemoryStore.isPowerButtonWakeEnabled.collectAsState()
    val remoteEndpointUrl by NeliAiMemoryStore.remoteEndpointUrl.collectAsState()
    val customApiKey by NeliAiMemoryStore.customApiKey.collectAsState()

    // Standard UI states. The glow reset and the audio restore are handed the states that they
    // read and write, so those states are held as values too.
    val isEdgeGlowVisibleState = remember { mutableStateOf(false) }
    var isEdgeGlowVisible by isEdgeGlowVisibleState
    var activeCaptionText by remember { mutableStateOf("") }
    // This is used only while a channel is playing; the auto-hide effect below turns it off 5
    // seconds after a reply.
    var isInPlayerCaptionVisible by remember { mutableStateOf(true) }
    // This is true only while this host has silenced the player itself, so a restore never raises
    // volume the user lowered on purpose.
    val isPlayerMutedForAiState = remember { mutableStateOf(false) }
    var isPlayerMutedForAi by isPlayerMutedForAiState
    // This is the volume saved before muting for a command window, and it is put back by
    // restorePlayerAudioAfterAi.
    val previousPlayerVolumeState = remember { mutableStateOf(1f) }
    var previousPlayerVolume by previousPlayerVolumeState
    // Any non-empty list here shows the suggestion card and keeps the bubble visible.
    val suggestedMoviesState = remember { mutableStateOf<List<MediaContent>>(emptyList()) }
    var suggestedMovies by suggestedMoviesState
    
    // Detailed info to show in AI screen card
    val detailMediaState = remember { mutableStateOf<MediaContent?>(null) }
    var detailMedia by detailMediaState
    // Premium channel pending unlock drop
    val pendingChannelToUnlockState = remember { mutableStateOf<LiveChannel?>(null) }
    var pendingChannelToUnlock by pendingChannelToUnlockState
    // While true, the dictation screen is shown and hands-free wake listening is suspended by the
    // config effect.
    var isDictationOpen by remember { mutableStateOf(false) }

    // External dictation trigger state
    val externalDictationTrigger by NeliAiMemoryStore.openDictationTrigger.collectAsState()

    // The trigger is a counter, so each increment from outside restarts this effect. The starting
    // value 0 is ignored, and any positive value closes the setup screen and opens dictation.
    LaunchedEffect(externalDictationTrigger) {
        if (externalDictationTrigger > 0) {
            onSetOpen(false)
            isEdgeGlowVisible = false
            isDictationOpen = true
        }
    }

    // Volume goes back only if this host did the muting, and it never goes below 0.5. For example,
    // a saved 0.2 comes back as 0.5. The player is always told the assistant is no longer active,
    // even when nothing was muted.
    fun restorePlayerAudioAfterAi() {
        com.example.ai.restorePlayerAudioAfterAi(playerController, onAiActiveInPlayerChanged, isPlayerMutedForAiState, previousPlayerVolumeState)
    }

    // The guard keeps a second call from overwriting the saved volume with 0. A near-silent volume
    // of 0.05 or less is saved as 1.0, so 0.03 is later restored to full volume rather than kept
    // almost silent. The glow is shown even when no channel is playing.
    fun mutePlayerForAiCommandWindow() {
        if (activeChannel != null && playerController != null && !isPlayerMutedForAi) {
            previousPlayerVolume = playerController.playbackInfo.value.volume.takeIf { it > 0.05f } ?: 1.0f
            playerController.setVolume(0f)
            isPlayerMutedForAi = true
        }
        if (activeChannel != null) {
            onAiActiveInPlayerChanged(true)
        }
        isEdgeGlowVisible = true
    }

    // The voice controller below is built once, so its callbacks reach the latest helpers here.
    val latestMuteForAi = remember { Ref.ObjectRef<() -> Unit>() }
    latestMuteForAi.element = { mutePlayerForAiCommandWindow() }
    val latestRestoreAfterAi = remember { Ref.ObjectRef<() -> Unit>() }
    latestRestoreAfterAi.element = { restorePlayerAudioAfterAi() }

    // This is the single dispatcher for every action the command processor or overlay emits. The
    // channel order is rebuilt from the current list on each call, so next and previous follow the
    // repository's priority order.
    val executeAiAction: (NeliAiAction) -> Unit = { action ->
        val ordered = ChannelRepository.getPrioritizedAllChannels(liveChannels)

        when (action) {
            // These two actions need no side effect here.
            NeliAiAction.None, NeliAiAction.WakeGreeting -> { }
            is NeliAiAction.PlayChannel -> {
                // Pending cards are cleared first so the overlay does not keep showing stale
                // results behind the new channel.
                suggestedMovies = emptyList()
                detailMedia = null
                pendingChannelToUnlock = null
                // The play is recorded before playback starts, feeding the play counts shown in
                // the setup snapshot.
                NeliAiMemoryStore.recordChannelPlayed(context, action.channel.name, action.channel.categories)
                // Player audio is restored before switching, so the new channel does not start
                // muted.
                restorePlayerAudioAfterAi()
                onPlayChannel(action.channel)
            }
            is NeliAiAction.LockedChannelNeedsPayment -> {
                suggestedMovies = emptyList()
                detailMedia = null
                // Audio is not restored here, because the unlock card keeps the assistant window
                // open until it is dismissed or the subscription is opened.
                pendingChannelToUnlock = action.channel
                isEdgeGlowVisible = true
            }
            is NeliAiAction.OpenMedia -> {
                suggestedMovies = emptyList()
                detailMedia = null
                pendingChannelToUnlock = null
                NeliAiMemoryStore.recordMovieWatched(context, action.media.id)
                restorePlayerAudioAfterAi()
                // Playback starts directly only when autoplay was asked for, a stream URL exists
                // and the item is not a series. Otherwise any live player is closed and the
                // details page opens instead.
                if (action.autoPlay && action.media.streamUrl.isNotBlank() && !action.media.isSeries) {
                    onPlayChannel(action.media.toPlayableChannel())
                } else {
                    if (activeChannel != null) onClosePlayer()
                    neliViewModel.openMediaDetails(action.media.id)
                }
            }
            is NeliAiAction.SuggestMovies -> {
                detailMedia = null
                pendingChannelToUnlock = null
                // Showing suggestions leaves the player muted and the glow on, so the card stays
                // up until the user acts on it.
                suggestedMovies = action.movies
                isEdgeGlowVisible = true
            }
            is NeliAiAction.ShowMovieInfo -> {
                suggestedMovies = emptyList()
                pendingChannelToUnlock = null
                detailMedia = action.media
                isEdgeGlowVisible = true
            }
            is NeliAiAction.DownloadRandomMovies -> {
                // Each movie is passed to the view model one at a time, with no duplicate check
                // here.
                action.movies.forEach { movie -> neliViewModel.addDownload(movie) }
            }
            is NeliAiAction.DownloadSpecificMovies -> {
                action.movies.forEach { movie -> neliViewModel.addDownload(movie) }
            }
            NeliAiAction.DeleteAllDownloads -> {
                neliViewModel.deleteAllDownloads()
            }
            is NeliAiAction.DeleteSpecificDownloads -> {
                // Downloads are deleted by id, one call per id.
                action.downloadIds.forEach { id -> neliViewModel.deleteDownload(id) }
            }
            is NeliAiAction.PlayMoviesInSequence -> {
                suggestedMovies = emptyList()
                detailMedia = null
                // An empty list does nothing. For [A, B, C], A plays now and the ids of B and C
                // are stored as the sequential queue.
                if (action.movies.isNotEmpty()) {
                    val first = action.movies.first()
                    val remaining = action.movies.drop(1).map { it.id }
                    NeliAiMemoryStore.setSequentialPlayQueue(context, remaining)
                    NeliAiMemoryStore.recordMovieWatched(context, first.id)
                    restorePlayerAudioAfterAi()
                    onPlayChannel(first.toPlayableChannel())
                }
            }
            // When the current channel is not in the list, indexOfFirst gives -1, which becomes 0,
            // so the first channel plays. With 5 channels and the current one at index 4, mod
            // wraps to index 0.
            NeliAiAction.SwitchNextChannel -> {
                if (ordered.isNotEmpty()) {
                    val currentId = activeChannel?.id
                    var index = ordered.indexOfFirst { it.id == currentId }
                    index = (index + 1).mod(ordered.size)
                    val next = ordered[index]
                    NeliAiMemoryStore.recordChannelPlayed(context, next.name, next.categories)
                    restorePlayerAudioAfterAi()
                    onPlayChannel(next)
                }
            }
            // An index of 0, or -1 when nothing is playing, wraps to the last channel; otherwise
            // the channel just before the current one plays.
            NeliAiAction.SwitchPreviousChannel -> {
                if (ordered.isNotEmpty()) {
                    val currentId = activeChannel?.id
                    val index = ordered.indexOfFirst { it.id == currentId }
                    val prev = if (index <= 0) ordered.last() else ordered[index - 1]
                    NeliAiMemoryStore.recordChannelPlayed(context, prev.name, prev.categories)
                    restorePlayerAudioAfterAi()
                    onPlayChannel(prev)
                }
            }
            is NeliAiAction.SetQuality -> {
                playerController?.applyNetworkQualityMode(action.mode)
            }
            is NeliAiAction.AdjustVolume -> {
                // The flag is cleared so that a later restorePlayerAudioAfterAi does not undo a
                // mute the user asked for.
                if (action.direction == NeliAiVolumeDirection.MUTE) {
                    isPlayerMutedForAi = false
                }
                adjustDeviceOrPlayerVolume(context, playerController, action.direction)
            }
            is NeliAiAction.AdjustBrightness -> {
                adjustActivityBrightness(context, action.direction)
            }
            NeliAiAction.TogglePlayPause -> {
                playerController?.togglePlayPause()
            }
            NeliAiAction.ClosePlayer -> {
                restorePlayerAudioAfterAi()
                isEdgeGlowVisible = false
                onClosePlayer()
            }
            NeliAiAction.LockDeviceScreen -> {
                // If the lock call reports false, an instruction caption is set and the setup
                // screen opens, so the user can grant the permission there.
                val started = NeliDeviceAdminReceiver.lockDeviceNow(context)
                if (!started) {
                    activeCaptionText = "Enable Screen Lock permission in NeliTv AI Setup."
                    onSetOpen(true)
                }
            }
            NeliAiAction.OpenNeliTvApp -> {
                // The player is closed first so that the home tab is visible behind it.
                if (activeChannel != null) {
                    onClosePlayer()
                }
                neliViewModel.selectTab(BottomNavTab.HOME)
                onSetOpen(false)
            }
            is NeliAiAction.NavigateTab -> {
                // Tab navigation closes any live player and hides the glow, because the user is
                // leaving the assistant context.
                restorePlayerAudioAfterAi()
                if (activeChannel != null) {
                    onClosePlayer()
                }
                neliViewModel.selectTab(action.tab)
                isEdgeGlowVisible = false
            }
            is NeliAiAction.FilterLiveCategory -> {
                // The home tab is selected before the category, so the filter applies to the
                // screen that is actually showing.
                restorePlayerAudioAfterAi()
                if (activeChannel != null) {
                    onClosePlayer()
                }
                neliViewModel.selectTab(BottomNavTab.HOME)
                neliViewModel.selectLiveCategory(action.category)
            }
            is NeliAiAction.OpenSearch -> {
                restorePlayerAudioAfterAi()
                if (activeChannel != null) {
                    onClosePlayer()
                }
                neliViewModel.selectTab(BottomNavTab.DISCOVERY)
            }
            is NeliAiAction.OpenVoiceDictation -> {
                // The glow and setup screen are closed before dictation opens; the config effect
                // then pauses wake listening because isDictationOpen is true.
                restorePlayerAudioAfterAi()
                isEdgeGlowVisible = false
                onSetOpen(false)
                isDictationOpen = true
            }
            else -> {
                // Every other action kind is delegated to the device control executor along with
                // the player.
                NeliDeviceControlExecutor.execute(context, action, playerController)
            }
        }
    }

    // This is declared before the voice controller because the controller's transcript callback
    // must call it, while its body needs the controller. It is assigned below, and calling it
    // before that assignment would throw.
    lateinit var submitQuery: (String, String) -> Unit
    val latestSubmitQuery = remember { Ref.ObjectRef<(String, String) -> Unit>() }

    // Keyed on context, this builds one controller per context and keeps it across recompositions.
    // The callbacks are positional: transcript, listening acknowledgement, session end, spoken
    // caption, and a final stop.
    val voiceController = remember(context) {
        // The last callback's glow reset reads the controller's own voice state through
        // controllerRef, which is filled once the controller is built.
        lateinit var controller: NeliAiVoiceController
        val controllerRef = Ref.ObjectRef<NeliAiVoiceController>()
        controller = NeliAiVoiceController(
            context,
            { transcript ->
                latestSubmitQuery.element(transcript, "voice")
            },
            { acknowledgementText ->
                NeliDeviceControlExecutor.wakeScreenNow(context)
                // When listening starts, the screen is woken, the player is muted and a default
                // prompt is shown if no acknowledgement text was given.
                latestMuteForAi.element()
                activeCaptionText = acknowledgementText ?: "I'm listening..."
            },
            {
                latestRestoreAfterAi.element()
                // The glow hides only when no card is waiting, so a suggestion, detail or unlock
                // card stays visible after speech ends.
                if (suggestedMovies.isEmpty() && detailMedia == null && pendingChannelToUnlock == null) {
                    isEdgeGlowVisible = false
                }
            },
            { spokenCaption ->
                activeCaptionText = spokenCaption
                isInPlayerCaptionVisible = true
            },
            {
                latestRestoreAfterAi.element()
                // The check runs in a coroutine after a short wait, so a session started in the
                // meantime keeps the glow on.
                scope.launch {
                    resetEdgeGlowWhenIdle(controllerRef, suggestedMoviesState, detailMediaState, pendingChannelToUnlockState, isEdgeGlowVisibleState)
                }
            }
        )
        controllerRef.element = controller
        controller
    }

    // The text is trimmed, and blank input is dropped. Otherwise the query is shown as the caption
    // and the controller goes to its thinking state. The processor then runs in the host scope and
    // sends each resulting action to executeAiAction.
    submitQuery = { rawText, inputMode ->
        val query = rawText.trim()
        if (query.isNotBlank()) {
            activeCaptionText = query
            isEdgeGlowVisible = true
            voiceController.setThinking()
            scope.launch {
                NeliAiCommandProcessor.processNaturalCommand(
                    query = query,
                    inputMode = inputMode,
                    liveChannels = liveChannels,
                    mediaCatalog = mediaCatalog,
                    downloads = downloads,
                    currentUser = currentUser,
                    currentPlayingChannel = activeChannel,
                    isTvDevice = isTvDevice,
                    isSubscribed = isSubscribed,
                    context = context,
                    voiceController = voiceController,
                    onExecutedAction = executeAiAction
                )
            }
        }
    }
    latestSubmitQuery.element = submitQuery

    // Update voice hands free & cancellation configs
    LaunchedEffect(isHandsFreeEnabled, isVoiceCancellationEnabled, isVoiceReplyEnabled, isDictationOpen) {
        // Keyed on all four values, this re-applies the settings whenever any of them or the
        // dictation state changes. Passive wake listening starts only with hands-free on,
        // dictation closed and the microphone permission granted; in any other case, listening
        // stops.
        voiceController.voiceReplyEnabled = isVoiceReplyEnabled
        voiceController.voiceCancellationEnabled = isVoiceCancellationEnabled
        voiceController.handsFreeActive = isHandsFreeEnabled && !isDictationOpen
        val hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (isHandsFreeEnabled && !isDictationOpen && hasMic) {
            voiceController.startPassiveWakeListening()
        } else {
            voiceController.stopListening()
        }
    }

    LaunchedEffect(assistVoiceTriggerTick) {
        // This counter works like the dictation trigger: 0 is ignored, and each new positive tick
        // opens a command window with the player muted.
        if (assistVoiceTriggerTick > 0) {
            onSetOpen(false)
            mutePlayerForAiCommandWindow()
            activeCaptionText = "Neli AI is listening... Speak your command."
            voiceController.startActiveCommandWindow(NeliAiVoiceController.DEFAULT_COMMAND_WINDOW_MS)
        }
    }

    // On disposal, player audio is restored and the controller released (which stops listening),
    // so leaving the host never strands the player muted.
    DisposableEffect(voiceController) {
        PlayerAudioRestoreResult(voiceController, playerController, onAiActiveInPlayerChanged, isPlayerMutedForAiState, previousPlayerVolumeState)
    }

    val voiceState by voiceController.voiceState.collectAsState()

    // Stats snapshot for the setup screen
    val snapshot = remember(
        liveChannels.size,
        mediaCatalog.size,
        learnedAliases,
        channelPlayCounts,
        totalInteractions,
        remoteEndpointUrl,
        customApiKey,
        isHandsFreeEnabled,
        isVoiceReplyEnabled,
        isOverlayBallEnabled,
        isLockScreenWakeEnabled,
        isVoiceCancellationEnabled,
        isCaptionsEnabled,
        isPowerButtonWakeEnabled
    ) {
        NeliAiBrainSnapshot(
            liveChannels.size,
            mediaCatalog.count { !it.isAdult && it.isMovie() },
            mediaCatalog.count { !it.isAdult && it.isSeries },
            learnedAliases,
            channelPlayCounts.entries
                .sortedByDescending { it.value }
                .take(5)
                .map { it.key to it.value },
            totalInteractions,
            remoteEndpointUrl,
            NeliAiMemoryStore.resolveApiKey().isNotBlank(),
            isHandsFreeEnabled,
            isVoiceReplyEnabled,
            isOverlayBallEnabled,
            isLockScreenWakeEnabled,
            isVoiceCancellationEnabled,
            isCaptionsEnabled,
            isPowerButtonWakeEnabled
        )
    }

    // The bubble never shows while the setup screen is open. Otherwise, any active voice state,
    // glow, or pending card makes it visible.
    val isAssistantBubbleCurrentlyVisible = !isOpen && (
        isEdgeGlowVisible || 
        voiceState is NeliAiVoiceState.Listening || 
        voiceState is NeliAiVoiceState.Thinking || 
        voiceState is NeliAiVoiceState.Speaking ||
        voiceState is NeliAiVoiceState.Notice ||
        suggestedMovies.isNotEmpty() || 
        detailMedia != null ||
        pendingChannelToUnlock != null
    )

    // A notice message takes precedence over the last caption as the bubble text.
    val spokenAssistantBubbleText = if (voiceState is NeliAiVoiceState.Notice) {
        (voiceState as NeliAiVoiceState.Notice).message
    } else {
        activeCaptionText
    }
    val liveVoiceListeningState = voiceState as? NeliAiVoiceState.Listening
    val liveVoicePartialText = liveVoiceListeningState?.partialText.orEmpty()
    // Audible speech or any non-blank partial transcript counts as talking, which keeps captions
    // pinned on screen.
    val isVoiceCurrentlyTalking = voiceState is NeliAiVoiceState.Speaking || liveVoicePartialText.isNotBlank()

    // In-player captions / response rendering auto-hide management
    LaunchedEffect(activeChannel?.id, spokenAssistantBubbleText, liveVoicePartialText, isVoiceCurrentlyTalking, voiceState) {
        if (activeChannel != null) {
            if (isVoiceCurrentlyTalking) {
                isInPlayerCaptionVisible = true
            } else if (isAssistantBubbleCurrentlyVisible) {
                isInPlayerCaptionVisible = true
                delay(5000L)
                isInPlayerCaptionVisible = false
            }
        } else {
            isInPlayerCaptionVisible = true
        }
    }

    // Turning captions off hides the popup everywhere. With captions on and no channel playing,
    // the popup always shows.
    val showInPlayerCaptionPopup = isCaptionsEnabled && (activeChannel == null || isInPlayerCaptionVisible)

    // The callbacks are positional: orb tap, dismiss, download, play in sequence, open one movie,
    // and unlock.
    NeliAiEdgeGlowOverlay(
        isAssistantBubbleCurrentlyVisible,
        voiceState,
        spokenAssistantBubbleText,
        isPlayerMutedForAi,
        showInPlayerCaptionPopup,
        suggestedMovies,
        detailMedia,
        pendingChannelToUnlock,
        {
            // Tapping the orb toggles listening: it stops an active session and restores audio, or
            // mutes the player and opens a command window.
            if (voiceState is NeliAiVoiceState.Listening) {
                voiceController.stopListening()
                restorePlayerAudioAfterAi()
            } else {
                mutePlayerForAiCommandWindow()
                voiceController.startActiveCommandWindow(NeliAiVoiceController.MANUAL_TAP_COMMAND_WINDOW_MS)
            }
        },
        {
            // Dismiss clears all cards and both speech directions, and brings the player volume
            // back.
            voiceController.stopListening()
            voiceController.stopSpeaking()
            suggestedMovies = emptyList()
            detailMedia = null
            pendingChannelToUnlock = null
            isEdgeGlowVisible = false
            restorePlayerAudioAfterAi()
        },
        { moviesToDownload ->
            executeAiAction(NeliAiAction.DownloadSpecificMovies(moviesToDownload))
            // Suggestion and detail cards are cleared after the download is queued, and the count
            // in both phrases is the number of movies passed in.
            suggestedMovies = emptyList()
            detailMedia = null
            voiceController.speak(
                "Downloading ${moviesToDownload.size} movies for you now.",
                displayCaption = "Downloading ${moviesToDownload.size} movies in the background!"
            )
        },
        { moviesToPlay ->
            executeAiAction(NeliAiAction.PlayMoviesInSequence(moviesToPlay))
        },
        { movie ->
            executeAiAction(NeliAiAction.OpenMedia(movie, !movie.isSeries))
        },
        {
            // The pending channel is cleared before the subscription screen opens, so the unlock
            // card does not reappear when the user returns.
            pendingChannelToUnlock = null
            isEdgeGlowVisible = false
            restorePlayerAudioAfterAi()
            onOpenSubscription()
        }
    )

    // This widens the bubble condition with the voice states, which already imply it when the
    // setup screen is closed.
    val showFloatingBubble = isAssistantBubbleCurrentlyVisible ||
        voiceState is NeliAiVoiceState.Listening ||
        voiceState is NeliAiVoiceState.Thinking ||
        voiceState is NeliAiVoiceState.Speaking

    // The floating orb is drawn only on TV devices and only while the setup screen is closed.
    if (isTvDevice && !isOpen) {
        Box(modifier = Modifier.fillMaxSize()) {
            AnimatedVisibility(
                visible = showFloatingBubble,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 28.dp, bottom = 24.dp),
                enter = fadeIn() + scaleIn(initialScale = 0.72f),
                exit = fadeOut() + scaleOut(targetScale = 0.72f)
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .tvGeminiFocusable(CircleShape, 1.12f, 2.5.dp) {
                                // Selecting the orb with the remote toggles listening, like a tap
                                // on the overlay orb, and also clears the glow when it stops.
                                if (voiceState is NeliAiVoiceState.Listening) {
                                    voiceController.stopListening()
                                    restorePlayerAudioAfterAi()
                                    isEdgeGlowVisible = false
                                } else {
                                    mutePlayerForAiCommandWindow()
                                    activeCaptionText = "Neli AI is listening... Say any channel, movie, volume, or quality command."
                                    voiceController.startActiveCommandWindow(NeliAiVoiceController.MANUAL_TAP_COMMAND_WINDOW_MS)
                                }
                            }
                            .testTag("tv_in_app_neli_ai_orb")
                    ) {
                        // Floating Curvy Device Particle Mesh Aurora Orb Visualizer
                        NeliAiParticleMeshOrb(voiceState, 66.dp, null)
                    }

                    // Status label under the orb
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xC80D111C))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    ) {
                        // The label follows the voice state; any other state shows the wake
                        // phrase.
                        Text(
                            text = when (voiceState) {
                                is NeliAiVoiceState.Listening -> "Listening..."
                                is NeliAiVoiceState.Thinking -> "Thinking..."
                                is NeliAiVoiceState.Speaking -> "Neli AI"
                                else -> "Hey Neli"
                            },
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    if (isOpen) {
        // Each settings callback first persists the value and then applies its side effect right
        // away, without waiting for the flows to come back.
        NeliAiSetupScreen(
            voiceState,
            snapshot,
            { onSetOpen(false) },
            {
                onSetOpen(false)
                // Starting a command from setup closes the screen first, so the glow and bubble
                // can show behind it.
                mutePlayerForAiCommandWindow()
                activeCaptionText = "I'm listening... try \"Suggest me movies\" or \"Open Azam Sports 1\""
                voiceController.startActiveCommandWindow(NeliAiVoiceController.MANUAL_TAP_COMMAND_WINDOW_MS)
            },
            { command ->
                onSetOpen(false)
                // Typed commands go in with the voice input mode.
                mutePlayerForAiCommandWindow()
                submitQuery(command, "voice")
            },
            { enabled ->
                NeliAiMemoryStore.setHandsFreeEnabled(context, enabled)
                // Hands-free is applied directly on the controller, in addition to the config
                // effect that reruns when the stored value changes.
                voiceController.handsFreeActive = enabled
                if (enabled) {
                    voiceController.startPassiveWakeListening()
                } else {
                    voiceController.stopListening()
                }
            },
            { enabled ->
                NeliAiMemoryStore.setOverlayBallEnabled(context, enabled)
                // The overlay toggle both starts and stops the service. The lock-screen and
                // power-button toggles below only start it when enabled.
                if (enabled) {
                    NeliAiSystemOverlayService.start(context)
                } else {
                    NeliAiSystemOverlayService.stop(context)
                }
            },
            { enabled ->
                NeliAiMemoryStore.setLockScreenWakeEnabled(context, enabled)
                if (enabled) {
                    NeliAiSystemOverlayService.start(context)
                }
            },
            { enabled ->
                NeliAiMemoryStore.setVoiceCancellationEnabled(context, enabled)
                voiceController.voiceCancellationEnabled = enabled
            },
            { enabled ->
                NeliAiMemoryStore.setCaptionsEnabled(context, enabled)
            },
            { enabled ->
                NeliAiMemoryStore.setVoiceReplyEnabled(context, enabled)
                // Turning voice replies off also cuts any reply that is being spoken.
                if (!enabled) {
                    voiceController.stopSpeaking()
                }
            },
            { enabled ->
                NeliAiMemoryStore.setPowerButtonWakeEnabled(context, enabled)
                if (enabled) {
                    NeliAiSystemOverlayService.start(context)
                }
            },
            {
                // Opening dictation from setup follows the same path as the dictation action:
                // close setup, clear the glow, show the screen.
                onSetOpen(false)
                isEdgeGlowVisible = false
                isDictationOpen = true
            },
            { url ->
                NeliAiMemoryStore.setRemoteEndpointUrl(context, url)
            },
            { key ->
                NeliAiMemoryStore.setCustomApiKey(context, key)
            },
            { word, channel -> NeliAiMemoryStore.teachAlias(context, word, channel) },
            { word -> NeliAiMemoryStore.removeAlias(context, word) }
        )
    }

    // Closing dictation clears the flag, which reruns the config effect and resumes hands-free
    // listening if it is enabled.
    if (isDictationOpen) {
        NeliVoiceDictationScreen {
            isDictationOpen = false
        }
    }
}

/**
 * This changes brightness for the current window only, and does nothing when the context is not an
 * Activity. A negative value means no override, which is treated as a 0.55 baseline: UP from there
 * gives 0.77, and DOWN from 0.2 gives -0.02, which is clamped to 0.08.
 */
private fun adjustActivityBrightness(
    context: Context,
    direction: NeliAiBrightnessDirection
) {
    try {
        val activity = context as? Activity ?: return
        val attributes = activity.window.attributes
        val current = if (attributes.screenBrightness < 0f) 0.55f else attributes.screenBrightness
        attributes.screenBrightness = when (direction) {
            NeliAiBrightnessDirection.UP -> (current + 0.22f).coerceIn(0.15f, 1f)
            NeliAiBrightnessDirection.DOWN -> (current - 0.22f).coerceIn(0.08f, 1f)
            NeliAiBrightnessDirection.MAX -> 1f
            NeliAiBrightnessDirection.LOW -> 0.12f
            // A value of -1 removes the window override, so the system brightness applies again.
            NeliAiBrightnessDirection.AUTO -> -1f
        }
        // The attributes are assigned back because changing the copied fields alone does not
        // update the window.
        activity.window.attributes = attributes
    } catch (e: Exception) {
        // silent fallback
    }
}

/**
 * Step changes go to the system music stream with the volume UI shown. UP and UNMUTE also set the
 * player to full volume, MUTE silences both, and DOWN lowers only the system stream. Any exception
 * is swallowed.
 */
private fun adjustDeviceOrPlayerVolume(
    context: Context,
    playerController: LivePlayerController?,
    direction: NeliAiVolumeDirection
) {
    try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        when (direction) {
            NeliAiVolumeDirection.UP -> {
                audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                playerController?.setVolume(1f)
            }
            NeliAiVolumeDirection.DOWN -> {
                audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            }
            NeliAiVolumeDirection.MUTE -> {
                playerController?.setVolume(0f)
                audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI)
            }
            NeliAiVolumeDirection.UNMUTE -> {
                playerController?.setVolume(1f)
                audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
            }
        }
    } catch (e: Exception) {
        // silent fallback
    }
}
