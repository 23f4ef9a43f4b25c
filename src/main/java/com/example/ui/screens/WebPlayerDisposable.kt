/*
 * Tears down a web-based player when its effect is disposed: it tells any fullscreen custom view
 * callback it was hidden and clears that state, then stops and destroys the held WebView. Finally
 * it posts an orientation and system bar restore to the activity's decor view.
 */
package com.example.ui.screens

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebPlayerDisposable(
    private val activity: android.app.Activity?,
    private val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val customFullscreenViewState: MutableState<View?>,
    private val webViewRefState: MutableState<WebView?>,
    private val originalOrientation: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // Cleanup when the composable leaves composition
        try {
            // Failures from the callback are ignored so the two state resets below still run.
            customViewCallbackState.value?.onCustomViewHidden()
        } catch (t: Throwable) { /* ignore */ }
        customFullscreenViewState.value = null
        customViewCallbackState.value = null

        try {
            // Stop loading, pause and tear down the WebView
            webViewRefState.value?.apply {
                stopLoading()
                onPause()
                loadUrl("about:blank")
                clearHistory()
                removeAllViews()
                destroy()
            }
            // The restore that follows is posted to run later on the decor view, not run here.
            webViewRefState.value = null

            // Restore original orientation
            activity?.let { act ->
                act.window?.decorView?.post(RestoreOrientationRunnable(originalOrientation, act))
            }
        } catch (t: Throwable) {
            // ignore cleanup exceptions
        }
    }
}
