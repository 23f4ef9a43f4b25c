/*
 * Thin wrappers route hero banner events into caller-owned Compose state: a loaded image clears
 * the loading flag, a failed image falls back to the channel logo, clicks forward the channel to
 * the supplied callback, and page requests start an animated pager scroll.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter
import com.example.model.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state helpers and click, image load and pager callbacks used by the live TV hero banner.
private fun currentImageUrl(state: MutableState<String>) = state.value

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onChannelClickFirst(
    onChannelClick: (LiveChannel) -> Unit,
    channel: LiveChannel
) {
    onChannelClick(channel)
}

internal fun onPainterSuccessFirst(
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Success
) {
    setLoading(isLoading, false)
}

internal fun onPainterErrorFirst(
    logoUrl: String,
    imageUrl: MutableState<String>,
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Error
) {
    // The fallback applies only while the shown URL differs from a non-blank logo, so it cannot
    // loop; e.g. a poster fails, so the URL becomes the logo, and if the logo then fails, this
    // branch sets loading to true.
    if (currentImageUrl(imageUrl) != logoUrl && logoUrl.isNotBlank()) {
        setImageUrl(imageUrl, logoUrl)
    } else {
        setLoading(isLoading, true)
    }
}

internal fun onPainterSuccessSecond(
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Success
) {
    setLoading(isLoading, false)
}

internal fun onPainterErrorSecond(
    logoUrl: String,
    imageUrl: MutableState<String>,
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Error
) {
    // Uses the same fallback rule as onPainterErrorFirst.
    if (currentImageUrl(imageUrl) != logoUrl && logoUrl.isNotBlank()) {
        setImageUrl(imageUrl, logoUrl)
    } else {
        setLoading(isLoading, true)
    }
}

internal fun onChannelClickSecond(
    onChannelClick: (LiveChannel) -> Unit,
    channel: LiveChannel
) {
    onChannelClick(channel)
}

internal fun onChannelClickThird(
    onChannelClick: (LiveChannel) -> Unit,
    channel: LiveChannel
) {
    onChannelClick(channel)
}

internal fun onPagerScrollRequested(
    scope: CoroutineScope,
    pagerState: PagerState,
    page: Int
) {
    // animateScrollToPage suspends until the animation ends, so it runs in a coroutine launched on
    // scope and the caller returns at once.
    scope.launch {
        pagerState.animateScrollToPage(page)
    }
}
