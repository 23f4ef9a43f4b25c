/*
 * Undoes the player screen's side effects when it leaves composition: it saves watch progress for
 * non-live content, releases an owned player, then resets brightness, the keep-screen-on flag,
 * orientation and system bars. Progress is read from the active channel state and the controller's
 * playback info at dispose time, so it reflects the last channel played, and it is saved before
 * the player is released. The system bar restore is posted to the decor view, so it runs after
 * dispose returns.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.data.NeliWatchProgressManager
import com.example.model.PlayableChannel
import com.example.player.LivePlayerController

class PlayerScreenDisposeEffect(private val playerController: LivePlayerController, private val context: Context, private val watchProgressMediaId: String, private val isSeriesVod: Boolean, private val ownsController: Boolean, private val window: Window?, private val isTvDevice: Boolean, private val activity: Activity?, private val activeChannelState: State<PlayableChannel>, private val insetsController: WindowInsetsControllerCompat) : DisposableEffectResult {
    override fun dispose() {
        val activeChannel = activeChannelState.value
        // Live broadcasts have no resumable position, so no progress is saved for them.
        if (!activeChannel.isLiveBroadcast) {
            val pInfo = playerController.playbackInfo.value
            // Progress is saved only past both thresholds: a 10 s clip is skipped, and a 60 s
            // video at 3 s is skipped but at 6 s is saved. isSeries is true when the constructor
            // flag is set or the channel has a non-blank series id.
            if (pInfo.duration > 15_000L && pInfo.currentPosition > 5_000L) {
                NeliWatchProgressManager.recordPlaybackProgress(
                    context = context,
                    id = watchProgressMediaId,
                    title = activeChannelState.value.name,
                    subtitle = activeChannelState.value.description,
                    posterUrl = activeChannelState.value.thumbnailUrl,
                    genre = activeChannelState.value.categories.firstOrNull() ?: "",
                    isLiveBroadcast = false,
                    positionMs = pInfo.currentPosition,
                    durationMs = pInfo.duration,
                    streamUrl = activeChannelState.value.streamUrl,
                    seriesId = activeChannelState.value.seriesId,
                    isSeries = isSeriesVod || activeChannelState.value.seriesId.isNotBlank()
                )
            }
        }
        // Only release the player when this PlayerScreen owns it.
        if (ownsController) {
            playerController.release()
        }
        // Restore screen brightness
        window?.let { w ->
            val lp = w.attributes
            // Minus one means no brightness override, so the attributes are written back only when
            // a custom level was set.
            if (lp.screenBrightness != -1f) {
                lp.screenBrightness = -1f // Restore to system default
                w.attributes = lp
            }
        }
        // Restore screen-on flag so the device can lock when the player
        // leaves the foreground.
        window?.clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // A smallest width of 600 dp or more counts as a tablet: 800 dp gives full-sensor rotation
        // and 411 dp gives portrait.
        val isTabletDimensions = context.resources.configuration.smallestScreenWidthDp >= 600
        // The TV check comes first, so a TV with a large screen width still gets landscape.
        val targetOrientation = if (isTvDevice) {
            // TV stays in landscape
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (isTabletDimensions) {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Any exception while changing orientation is ignored, so the system bars are still
        // restored.
        try {
            activity?.let { act ->
                if (act.requestedOrientation != targetOrientation) {
                    act.requestedOrientation = targetOrientation
                }
            }
        } catch (e: Exception) {}
        // The bar restore is queued on the decor view to run later, and it is skipped when there
        // is no window.
        window?.let { w ->
            w.decorView?.post {
                // Restore system bars
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                WindowCompat.setDecorFitsSystemWindows(w, true)
            }
        }
    }
}
