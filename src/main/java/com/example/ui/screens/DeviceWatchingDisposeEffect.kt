/*
 * On dispose, it clears this device's current-watching entry in realtime analytics by passing
 * null, then releases the player only when this screen owns it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.data.NeliRealtimeAnalyticsManager
import com.example.player.LivePlayerController

class DeviceWatchingDisposeEffect(private val context: Context, private val ownsController: Boolean, private val playerController: LivePlayerController) : DisposableEffectResult {
    override fun dispose() {
        NeliRealtimeAnalyticsManager.updateCurrentDeviceWatching(context, null)
        if (ownsController) {
            playerController.release()
        }
    }
}
