/*
 * Plays a web-embedded or YouTube channel in a WebView (also inside system picture-in-picture):
 * the channel's embed page, or YouTube's embed player for a YouTube link, with JavaScript and
 * autoplay on. A YouTube channel's video shows its title and channel from the backend's YouTube
 * proxy (NeliYouTubeApiClient). A video that asks for full screen gets the page's own full-screen
 * view drawn over everything until it is left. Back or the close button ends it; leaving tears the WebView down
 * and gives back the orientation and system bars (WebPlayerDisposable).
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.NeliYouTubeApiClient
import com.example.data.YouTubeVideoMetadata
import com.example.model.LiveChannel
import com.example.player.NeliEmbedPlayerHelper

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun EmbeddedChannelWebViewPlayer(channel: LiveChannel, onClose: () -> Unit) {
    val activity = LocalContext.current as? Activity
    val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?> = remember { mutableStateOf(null) }
    val customFullscreenViewState: MutableState<View?> = remember { mutableStateOf(null) }
    val webViewRefState: MutableState<WebView?> = remember { mutableStateOf(null) }
    val originalOrientation = remember { activity?.requestedOrientation }
    val pageUrl = remember(channel.id) { NeliEmbedPlayerHelper.buildEmbedPlayerUrl(channel.embedUrl.ifBlank { channel.streamUrl }) }
    val videoDetails by produceState<YouTubeVideoMetadata?>(null, channel.id) {
        if (channel.isYoutubeEmbedded()) {
            value = NeliYouTubeApiClient.fetchVideoDetails(channel.embedUrl.ifBlank { channel.streamUrl }, requireCatalogMatch = true)
        }
    }

    DisposableEffect(Unit) {
        WebPlayerDisposable(activity, customViewCallbackState, customFullscreenViewState, webViewRefState, originalOrientation)
    }
    // Back first leaves a video's full screen, then closes the player.
    BackHandler {
        val callback = customViewCallbackState.value
        if (callback != null) callback.onCustomViewHidden() else onClose()
    }

    Box(Modifier.fillMaxSize().background(Color.Black).testTag("embedded_channel_player")) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = WebViewClient()
                    webChromeClient = object : WebChromeClient() {
                        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                            customFullscreenViewState.value = view
                            customViewCallbackState.value = callback
                        }

                        override fun onHideCustomView() {
                            customFullscreenViewState.value = null
                            customViewCallbackState.value = null
                        }
                    }
                    loadUrl(pageUrl)
                    tag = pageUrl
                    webViewRefState.value = this
                }
            },
            update = { webView ->
                if (webView.tag != pageUrl) {
                    webView.tag = pageUrl
                    webView.loadUrl(pageUrl)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        customFullscreenViewState.value?.let { fullscreen ->
            AndroidView(factory = { fullscreen }, modifier = Modifier.fillMaxSize())
        }
        videoDetails?.takeIf { it.title.isNotBlank() }?.let { video ->
            Text(
                listOf(video.title, video.channelTitle).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.TopStart).padding(start = 56.dp, top = 18.dp, end = 12.dp).testTag("embedded_video_title")
            )
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).padding(6.dp).testTag("embedded_player_close")
        ) {
            Icon(Icons.Default.Close, "Close player", tint = Color.White)
        }
    }
}
