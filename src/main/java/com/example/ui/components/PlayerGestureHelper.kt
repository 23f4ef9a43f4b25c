/*
 * Turns video player touch gestures into seek, brightness and volume values, and reads or writes
 * the matching device settings. Double taps map to zones by horizontal position, and repeated taps
 * in one zone add up seek seconds. A vertical drag picks brightness or volume by screen side and
 * moves a 0..1 level in proportion to drag distance. Brightness changes only the activity window,
 * while volume changes the system music stream. The orientation mode is stored in its own prefs
 * and applied through requestedOrientation.
 */
package com.example.ui.components

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import kotlin.math.abs
import kotlin.math.roundToInt

object PlayerGestureHelper {

    private const val PLAYER_SETTINGS_PREFS = "neli_player_settings_prefs"
    private const val KEY_ORIENTATION_MODE = "player_orientation_mode"

    const val DEFAULT_SEEK_STEP_SECONDS = 10
    const val DEFAULT_SEEK_STEP_MS = 10_000L

    fun resolveDoubleTapZone(tapX: Float, containerWidth: Float): DoubleTapZone {
        // A zero or negative width would make the fraction meaningless, so the center zone is
        // returned.
        if (containerWidth <= 0f) return DoubleTapZone.CENTER_TOGGLE
        // Taps outside the container clamp to the edges. The outer 38% on each side seeks, and the
        // middle 24% toggles.
        val xFraction = (tapX / containerWidth).coerceIn(0f, 1f)
        return when {
            xFraction < 0.38f -> DoubleTapZone.LEFT_REWIND
            xFraction > 0.62f -> DoubleTapZone.RIGHT_FORWARD
            else -> DoubleTapZone.CENTER_TOGGLE
        }
    }

    fun resolveVerticalGestureType(startX: Float, containerWidth: Float): GestureControlType {
        // The left half controls brightness. The right half, and any case with unknown width,
        // controls volume.
        return if (containerWidth > 0 && startX < containerWidth * 0.5f) {
            GestureControlType.BRIGHTNESS
        } else {
            GestureControlType.VOLUME
        }
    }

    fun computeUpdatedGestureLevel(currentLevel: Float, verticalDragDeltaPx: Float, containerHeightPx: Float): Float {
        val sensitivity = 0.65f
        // The full 0..1 range spans 65% of the height, but never less than 180 px. With a height
        // of 1000 px the range is 650, so dragging up 130 px raises the level by 0.2.
        val swipeRange = (containerHeightPx * sensitivity).coerceAtLeast(180f)
        // Screen y grows downward, so the sign is flipped to make an upward drag (negative delta)
        // raise the level.
        val levelDelta = -verticalDragDeltaPx / swipeRange
        return (currentLevel + levelDelta).coerceIn(0f, 1f)
    }

    /**
     * With a step of 10, a right tap gives 10 and a second right tap gives 20. A following left
     * tap restarts at -10, and a center tap always returns 0.
     */
    fun computeCumulativeSeekSeconds(existingZone: DoubleTapZone?, existingSeconds: Int, newZone: DoubleTapZone, stepSeconds: Int = DEFAULT_SEEK_STEP_SECONDS): Int {
        val directionSeconds = when (newZone) {
            DoubleTapZone.LEFT_REWIND -> -abs(stepSeconds)
            DoubleTapZone.RIGHT_FORWARD -> abs(stepSeconds)
            DoubleTapZone.CENTER_TOGGLE -> 0
        }
        if (directionSeconds == 0) return 0
        // A stored total of 0 counts as a fresh start even if the zone matches.
        return if (existingZone == newZone && existingSeconds != 0) {
            existingSeconds + directionSeconds
        } else {
            directionSeconds
        }
    }

    fun readInitialScreenBrightness(activity: Activity?, context: Context): Float {
        // A negative window value, or a missing activity, means the window follows the system
        // setting, so the system value is read instead.
        val windowBrightness = activity?.window?.attributes?.screenBrightness ?: -1f
        // The floor of 0.05 keeps a gesture from starting at a fully dark screen.
        if (windowBrightness in 0f..1f) return windowBrightness.coerceIn(0.05f, 1f)
        return try {
            // The system setting ranges over 0..255 and defaults to 170 here. For example, 128
            // maps to about 0.50.
            val systemVal = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 170)
            (systemVal / 255f).coerceIn(0.05f, 1f)
        } catch (e: Exception) {
            0.68f
        }
    }

    fun applyWindowBrightness(activity: Activity?, brightnessLevel: Float) {
        // The floor here is 0.02, lower than the 0.05 floor used when reading.
        val clamped = brightnessLevel.coerceIn(0.02f, 1.0f)
        activity?.window?.let { window ->
            val layoutParams = window.attributes
            layoutParams.screenBrightness = clamped
            // The modified params must be assigned back to the window for the change to take
            // effect.
            window.attributes = layoutParams
        }
    }

    fun readInitialAudioVolume(context: Context, fallbackVolume: Float = 1.0f): Float {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return fallbackVolume
            // Forcing the maximum to at least 1 keeps the ratio below from dividing by zero.
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, maxVolume)
            
            val ratio = currentVolume.toFloat() / maxVolume.toFloat()
            // Reading here also changes the device. With a maximum of 15 and a current volume of
            // 0, the target is round(12.0) = 12 and 0.8 is reported.
            if (ratio <= 0.05f) {
                // Raise the system music stream to about 80% if it was left near mute
                val targetVol = (maxVolume * 0.8f).roundToInt().coerceIn(1, maxVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0)
                return 0.8f
            }
            ratio.coerceIn(0f, 1f)
        } catch (e: Exception) {
            fallbackVolume.coerceIn(0.5f, 1.0f) // minimum 50% fallback
        }
    }

    /**
     * Unlike readInitialAudioVolume, this never changes the device volume.
     */
    fun readCurrentAudioVolume(context: Context, fallbackVolume: Float = 0.7f): Float {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return fallbackVolume.coerceIn(0f, 1f)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, maxVolume)
            (currentVolume.toFloat() / maxVolume.toFloat()).coerceIn(0f, 1f)
        } catch (e: Exception) {
            fallbackVolume.coerceIn(0f, 1f)
        }
    }

    fun applyDeviceMusicVolume(context: Context, volumeLevel: Float) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            // For example, a level of 0.5 with a maximum of 15 gives 7.5, which rounds to 8.
            val targetVolume = (volumeLevel.coerceIn(0f, 1f) * maxVolume).roundToInt().coerceIn(0, maxVolume)
            // Flags of 0 change the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
        } catch (ignored: Exception) {
        }
    }

    fun readSavedOrientationMode(context: Context): PlayerOrientationMode {
        return try {
            val prefs = context.getSharedPreferences(PLAYER_SETTINGS_PREFS, Context.MODE_PRIVATE)
            // A missing value and an unknown id both resolve to LOCKED_LANDSCAPE through fromId.
            val saved = prefs.getString(KEY_ORIENTATION_MODE, PlayerOrientationMode.LOCKED_LANDSCAPE.id)
            PlayerOrientationMode.fromId(saved)
        } catch (e: Exception) {
            PlayerOrientationMode.LOCKED_LANDSCAPE
        }
    }

    fun saveAndApplyOrientationMode(context: Context, activity: Activity?, mode: PlayerOrientationMode) {
        try {
            val prefs = context.getSharedPreferences(PLAYER_SETTINGS_PREFS, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_ORIENTATION_MODE, mode.id).apply()
        } catch (ignored: Exception) {
        }
        // The orientation is applied even if saving it failed.
        activity?.requestedOrientation = mode.activityOrientationConstant
    }

    fun toggleLandscapeLock(currentMode: PlayerOrientationMode): PlayerOrientationMode {
        // Every mode that is not landscape-locked, including SENSOR_LANDSCAPE and PORTRAIT,
        // toggles to LOCKED_LANDSCAPE.
        return if (currentMode.isLandscapeLocked) PlayerOrientationMode.AUTO_ROTATE else PlayerOrientationMode.LOCKED_LANDSCAPE
    }

    /**
     * Neither this nor the toggle saves or applies the mode. That requires
     * saveAndApplyOrientationMode.
     */
    fun setForceLandscapeLocked(forceLocked: Boolean): PlayerOrientationMode {
        return if (forceLocked) PlayerOrientationMode.LOCKED_LANDSCAPE else PlayerOrientationMode.AUTO_ROTATE
    }
}
