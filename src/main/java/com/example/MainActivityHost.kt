/*
 * The app's single activity. It shows NeliAnimatedSplashScreen and then the app, and turns its
 * launch intents (launch extras for a channel, movie or tab, deep links, videos opened or shared
 * from other apps, the assistant's start-voice extra) into the pending values the app consumes. It
 * also tracks foreground returns, launcher re-taps and the system picture-in-picture mode, and shows
 * the split-screen notice when the app enters multi-window on a device that reports no support for
 * it.
 */
package com.example

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.example.ai.NeliAiAssistActivity
import com.example.notifications.NeliSplitScreenNotifier
import com.example.ui.screens.NeliAnimatedSplashScreen
import com.example.ui.theme.NeliThemeManager
import com.example.ui.tv.LocalTvConfiguration
import com.example.ui.tv.NeliTvDetector
import com.example.ui.tv.NeliTvRemoteNumberController

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_CHANNEL_ID = "neli_channel_id"
        const val EXTRA_MOVIE_ID = "neli_movie_id"
        const val EXTRA_TAB = "neli_tab"
    }

    private var pendingChannelId by mutableStateOf<String?>(null)
    private var pendingMovieId by mutableStateOf<String?>(null)
    private var pendingTab by mutableStateOf<String?>(null)
    private var pendingDeepLinkUri by mutableStateOf<String?>(null)
    private var pendingExternalLocalVideoUris by mutableStateOf(emptyList<Uri>())
    private var launchRequestCount by mutableIntStateOf(0)
    private var homeScrollToTopSignal by mutableIntStateOf(0)
    // Raised by each launch carrying the assistant's start-voice extra; the assistant in NeliApp
    // opens a command window on each raise.
    private var assistVoiceTriggerTick by mutableIntStateOf(0)
    // Raised by the TV remote's search and voice keys; home opens the TV voice search on each raise.
    private var tvVoiceSearchTick by mutableIntStateOf(0)
    private var appForegroundCount by mutableIntStateOf(1)
    private var isSystemInPipMode by mutableStateOf(false)
    // Raised by the player's PiP button on a device without system picture-in-picture; NeliApp
    // then shows its floating window.
    private var floatingPipRequestTick by mutableIntStateOf(0)
    private var hasStartedOnce = false

    // What NeliApp reports about playback; together they decide whether the app may go to PiP.
    private var isPipEligible = false
    private var isPipBlocked = false
    private var isFullPlayerVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        NeliThemeManager.initialize(this)
        handleIntent(intent)
        val tvConfiguration = NeliTvDetector.resolveConfiguration(this)
        setContent {
            CompositionLocalProvider(LocalTvConfiguration provides tvConfiguration) {
                var showSplash by rememberSaveable { mutableStateOf(true) }
                if (showSplash) {
                    NeliAnimatedSplashScreen(onSplashFinished = { showSplash = false })
                } else {
                    NeliApp(
                        isSystemInPipMode = isSystemInPipMode,
                        pendingChannelId = pendingChannelId,
                        pendingMovieId = pendingMovieId,
                        pendingTab = pendingTab,
                        pendingDeepLinkUri = pendingDeepLinkUri,
                        onConsumeWebDeepLink = {
                            pendingDeepLinkUri = null
                            intent?.data = null
                        },
                        pendingExternalLocalVideoUris = pendingExternalLocalVideoUris,
                        onConsumeExternalLocalVideos = { pendingExternalLocalVideoUris = emptyList() },
                        launchRequestCount = launchRequestCount,
                        homeScrollToTopSignal = homeScrollToTopSignal,
                        appForegroundCount = appForegroundCount,
                        assistVoiceTriggerTick = assistVoiceTriggerTick,
                        externalTvVoiceSearchTick = tvVoiceSearchTick,
                        onConsumeDeepLink = {
                            pendingChannelId = null
                            pendingMovieId = null
                            pendingTab = null
                            intent?.removeExtra(EXTRA_CHANNEL_ID)
                            intent?.removeExtra(EXTRA_MOVIE_ID)
                            intent?.removeExtra(EXTRA_TAB)
                        },
                        onActivePlaybackChanged = { isPipEligible = it; updatePipParams() },
                        // Home comes back from the player without reopening a voice search asked for before it.
                        onFullScreenPlayerStateChanged = { isFullPlayerVisible = it; if (it) tvVoiceSearchTick = 0; updatePipParams() },
                        onYoutubeEmbedStateChanged = { isPipBlocked = it; updatePipParams() },
                        onRequestPictureInPicture = { requestPictureInPicture() },
                        // NeliApp has already released the player; the PiP window goes away with the task.
                        onPipPlayerClosed = { moveTaskToBack(false) },
                        floatingPipRequestTick = floatingPipRequestTick
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        launchRequestCount++
        if (intent.action == Intent.ACTION_MAIN) homeScrollToTopSignal++
        handleIntent(intent)
    }

    // Keys nothing on screen took: while no player is in front, a TV remote's digits go to the
    // channel-number entry (in the player TvRemoteKeyHandler takes them) and its search and voice
    // keys ask home for the voice search.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!isFullPlayerVisible && NeliTvDetector.isTelevision(this)) {
            val digit = NeliTvRemoteNumberController.keyCodeToDigit(keyCode)
            if (digit != null) {
                NeliTvRemoteNumberController.onDigitPressed(digit)
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
                tvVoiceSearchTick++
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        if (hasStartedOnce) appForegroundCount++
        hasStartedOnce = true
    }

    override fun onStop() {
        super.onStop()
        // Stopping while in PiP means the user closed the PiP window: the playback ends with it.
        if (isInPictureInPictureMode) NeliPlaybackReleaseHook.onReleaseActivePlayback?.invoke()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isFullPlayerVisible) enterPipIfEligible()
    }

    private fun canEnterPip(): Boolean =
        isPipEligible && !isPipBlocked && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun pipParams(): PictureInPictureParams = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9))
        .apply { if (Build.VERSION.SDK_INT >= 31) setAutoEnterEnabled(canEnterPip() && isFullPlayerVisible) }
        .build()

    // Keeps the system's auto-enter setting in step with what NeliApp last reported.
    private fun updatePipParams() {
        runCatching { setPictureInPictureParams(pipParams()) }
    }

    private fun enterPipIfEligible() {
        if (canEnterPip()) runCatching { enterPictureInPictureMode(pipParams()) }
    }

    // The player's PiP button: the system's window, or the app's floating one on a device that
    // has no system picture-in-picture.
    private fun requestPictureInPicture() {
        if (canEnterPip()) enterPipIfEligible() else if (isPipEligible && !isPipBlocked) floatingPipRequestTick++
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isSystemInPipMode = isInPictureInPictureMode
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // The user put the app into split-screen on a device that reports no multi-window support.
        if (isInMultiWindowMode && !NeliSplitScreenNotifier.isSplitScreenSupported(this)) {
            NeliSplitScreenNotifier.showUnsupportedSplitScreenToast(this)
        }
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra(EXTRA_CHANNEL_ID)?.let { pendingChannelId = it }
        intent.getStringExtra(EXTRA_MOVIE_ID)?.let { pendingMovieId = it }
        intent.getStringExtra(EXTRA_TAB)?.let { pendingTab = it }
        if (intent.getBooleanExtra(NeliAiAssistActivity.EXTRA_START_NELI_AI_VOICE, false)) assistVoiceTriggerTick++
        // Removed once read, so a recreated activity does not open the command window again.
        intent.removeExtra(NeliAiAssistActivity.EXTRA_START_NELI_AI_VOICE)
        val data = intent.data
        when {
            // A video opened from another app plays in the offline player; any other VIEW link is
            // handed to NeliApp, which parses it as a deep link.
            intent.action == Intent.ACTION_VIEW && data != null && intent.type.orEmpty().startsWith("video/") ->
                pendingExternalLocalVideoUris = listOf(data)
            intent.action == Intent.ACTION_VIEW && data != null -> pendingDeepLinkUri = data.toString()
            intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE ->
                pendingExternalLocalVideoUris = sharedStreams(intent)
        }
    }

    @Suppress("DEPRECATION")
    private fun sharedStreams(intent: Intent): List<Uri> =
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            ?: listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM))
}
