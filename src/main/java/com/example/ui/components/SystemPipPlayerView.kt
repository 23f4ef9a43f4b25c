/*
 * The bare video the activity shows while it is in system picture-in-picture: the shared
 * controller's player in the app's surface player view, with no controls (the system window has
 * its own). Closing the system window stops the activity while it is still in picture-in-picture,
 * which is taken as closing playback. The view lets go of the player when it leaves composition;
 * the controller keeps it.
 */
package com.example.ui.components

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.player.LivePlayerController
import com.example.ui.screens.ObserverDisposeEffect

@Composable
fun SystemPipPlayerView(controller: LivePlayerController, onExpand: () -> Unit, onClose: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val close by rememberUpdatedState(onClose)
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) close() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposeEffect(lifecycleOwner, observer)
    }
    AndroidView(
        factory = { context ->
            LayoutInflater.from(context).inflate(R.layout.neli_surface_player_view, null) as PlayerView
        },
        update = { view -> view.player = controller.player },
        onRelease = { view -> view.player = null },
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("system_pip_player")
    )
}
