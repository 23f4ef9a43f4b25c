/*
 * Plays live channels, movies and episodes in one media3 ExoPlayer that the full player, the inline
 * player and the picture-in-picture view share. Streams go through NeliPooledOkHttpDataSource over
 * one OkHttp client (the data source adds the stream hosts' and the CDN token's headers), wrapped in
 * DefaultDataSource so the file URIs of finished downloads play as well. The URL comes from
 * ChannelHealthGuardian, which also names the next URL to try when one fails; a VOD item starts at
 * the position NeliWatchProgressManager saved. The channel, the screen state and the position,
 * duration and volume are published as state flows; the player lives on the main thread. Track
 * selection follows the account's network quality and audio language settings.
 */
package com.example.player

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.data.ChannelHealthGuardian
import com.example.data.NeliWatchProgressManager
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.PlaybackSourceOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** What the player screen and the assistant read: position and duration in ms, volume 0..1. */
data class LivePlaybackInfo(
    val currentPosition: Long = 0L,
    val duration: Long = 0L,
    val volume: Float = 1f
)

class LivePlayerController(context: Context, initialChannel: LiveChannel? = null) {

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null

    // Before the first channel the flow holds a blank one, so readers never see null.
    private val _currentChannel = MutableStateFlow(initialChannel ?: LiveChannel(id = "", name = ""))
    val currentChannel: StateFlow<LiveChannel> = _currentChannel.asStateFlow()

    private val _uiState = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private val _playbackInfo = MutableStateFlow(LivePlaybackInfo())
    val playbackInfo: StateFlow<LivePlaybackInfo> = _playbackInfo.asStateFlow()

    /** Null before the first channel and after release; the next channel builds a new one. */
    var player: ExoPlayer? = null
        private set

    // The URL now prepared and every URL tried for the current channel, for the failover walk.
    private var currentUrl = ""
    private val triedUrls = mutableSetOf<String>()
    // Starts at the quality the account's network settings saved.
    var qualityMode = savedNetworkQualityMode(appContext)
        private set
    private var isInPictureInPicture = false

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> _uiState.value = PlayerUiState.Buffering
                Player.STATE_READY -> {
                    _uiState.value = PlayerUiState.Ready
                    ChannelHealthGuardian.markStreamHealthy(_currentChannel.value.id, currentUrl)
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val channel = _currentChannel.value
            val next = ChannelHealthGuardian.getNextFailoverCandidate(
                channel = channel,
                failedUrl = currentUrl,
                triedUrls = triedUrls,
                originalPrimaryUrl = channel.streamUrl,
                originalBackupUrl = channel.backupStreamUrl
            )
            if (next != null) {
                // A VOD item goes on from where the failed URL stopped.
                prepare(next, if (channel.isLiveBroadcast) C.TIME_UNSET else player?.currentPosition ?: 0L)
            } else {
                _uiState.value = PlayerUiState.Error(
                    userFriendlyMessage = "This stream can't be played right now. Please try again.",
                    technicalDetail = "${error.errorCodeName}: ${error.message}"
                )
            }
        }
    }

    init {
        initialChannel?.let { playChannel(it) }
    }

    fun playChannel(channel: LiveChannel) {
        _currentChannel.value = channel
        triedUrls.clear()
        val startMs = if (channel.isLiveBroadcast) C.TIME_UNSET else NeliWatchProgressManager.getResumePositionMs(appContext, channel.id)
        prepare(ChannelHealthGuardian.resolvePreferredStreamUrl(channel), startMs)
    }

    fun switchChannel(channel: LiveChannel) = playChannel(channel)

    fun playEpisode(episode: EpisodeItem, seriesTitlePrefix: String, source: PlaybackSourceOption? = null) =
        switchChannel(episode.toPlayableChannel(seriesTitlePrefix, source))

    /** Plays the current channel again from the URL the guardian now prefers. */
    fun retry() = playChannel(_currentChannel.value)

    fun togglePlayPause() {
        val exo = player ?: return
        if (exo.playbackState == Player.STATE_ENDED) {
            exo.seekTo(0L)
            exo.play()
        } else {
            exo.playWhenReady = !exo.playWhenReady
        }
    }

    fun seekRelative(deltaMs: Long) {
        val exo = player ?: return
        val duration = exo.duration
        var target = (exo.currentPosition + deltaMs).coerceAtLeast(0L)
        if (duration != C.TIME_UNSET) target = target.coerceAtMost(duration)
        exo.seekTo(target)
    }

    fun setVolume(volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        player?.volume = v
        _playbackInfo.value = _playbackInfo.value.copy(volume = v)
    }

    fun applyNetworkQualityMode(mode: NetworkQualityMode) {
        qualityMode = mode
        applyTrackLimits()
    }

    /** In picture-in-picture the window is small, so the video is held to 480p there. */
    fun setBackgroundLoadingState(isBackgroundLoading: Boolean, isInPictureInPicture: Boolean) {
        this.isInPictureInPicture = isBackgroundLoading || isInPictureInPicture
        applyTrackLimits()
    }

    /** Safe to call any number of times; a later playChannel builds a new player. */
    fun release() {
        pollJob?.cancel()
        pollJob = null
        player?.removeListener(listener)
        player?.release()
        player = null
    }

    private fun prepare(url: String, startMs: Long) {
        currentUrl = url
        triedUrls += url
        _uiState.value = PlayerUiState.Loading
        val exo = player ?: ExoPlayer.Builder(appContext).build().also {
            it.addListener(listener)
            it.volume = _playbackInfo.value.volume
            player = it
            applyTrackLimits()
            startPolling()
        }
        // The data source factory takes the URL, as its header choice falls back to it.
        val dataSourceFactory = DefaultDataSource.Factory(appContext, NeliPooledOkHttpDataSource.Factory(sharedClient, url))
        val item = MediaItem.Builder()
            .setUri(url)
            .setMimeType(mimeTypeFor(url, _currentChannel.value.streamType))
            .build()
        exo.setMediaSource(DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item), startMs)
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun applyTrackLimits() {
        val exo = player ?: return
        val builder = exo.trackSelectionParameters.buildUpon()
            .clearVideoSizeConstraints()
            .setForceHighestSupportedBitrate(false)
        when (qualityMode) {
            NetworkQualityMode.AUTO_ADAPTIVE -> Unit
            NetworkQualityMode.ULTRA_LOW_BANDO_SAVER -> builder.setMaxVideoSize(426, 240)
            NetworkQualityMode.WEAK_NETWORK_SAVER -> builder.setMaxVideoSize(640, 360)
            NetworkQualityMode.STANDARD_480P -> builder.setMaxVideoSize(854, 480)
            NetworkQualityMode.STRONG_NETWORK_HD -> builder.setMaxVideoSize(1920, 1080).setForceHighestSupportedBitrate(true)
        }
        // The audio language the account chose; AUTO keeps the stream's default track.
        NeliWatchProgressManager.initialize(appContext)
        builder.setPreferredAudioLanguage(NeliWatchProgressManager.preferredAudioLanguage())
        if (isInPictureInPicture && (qualityMode == NetworkQualityMode.AUTO_ADAPTIVE || qualityMode == NetworkQualityMode.STRONG_NETWORK_HD)) {
            builder.setMaxVideoSize(854, 480).setForceHighestSupportedBitrate(false)
        }
        exo.trackSelectionParameters = builder.build()
    }

    // Publishes position, duration and volume twice a second while a player exists.
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                val exo = player ?: break
                _playbackInfo.value = LivePlaybackInfo(
                    currentPosition = exo.currentPosition,
                    duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
                    volume = exo.volume
                )
                delay(500L)
            }
        }
    }

    companion object {
        const val KEY_NETWORK_QUALITY_MODE = "network_quality_mode"
        const val KEY_PRIVATE_SESSION = "private_session"

        /** The account's network settings, saved by NeliViewModel.updateNetworkPreferences. */
        fun networkPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("neli_network_prefs", Context.MODE_PRIVATE)

        fun savedNetworkQualityMode(context: Context): NetworkQualityMode = NetworkQualityMode.valueOf(
            networkPreferences(context).getString(KEY_NETWORK_QUALITY_MODE, null) ?: NetworkQualityMode.AUTO_ADAPTIVE.name
        )

        /** One client for every player, so connections to the stream hosts are pooled. */
        private val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        // Proxy and token URLs carry no extension, so there the channel's declared type decides.
        private fun mimeTypeFor(url: String, streamType: String): String? {
            val file = Uri.parse(url).lastPathSegment.orEmpty().lowercase()
            return when {
                file.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
                '.' !in file && streamType.equals("hls", ignoreCase = true) -> MimeTypes.APPLICATION_M3U8
                else -> null
            }
        }
    }
}
