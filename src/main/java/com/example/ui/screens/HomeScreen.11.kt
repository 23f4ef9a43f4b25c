/*
 * Wraps Compose state reads and writes in small named helpers. Coil image success and error
 * callbacks become changes to a hero URL state and a boolean flag. Other helpers launch coroutines
 * that animate a PagerState over the hero slide list. The image callbacks share the MutableState
 * objects their caller passes in: a failure that swaps the URL makes the image load again, and a
 * later success or final failure settles the flag. The launch helpers return at once, and each
 * suspend routine reads the pager's current page only when its coroutine runs, wrapping modulo the
 * slide count.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import coil.compose.AsyncImagePainter
import com.example.data.AdminBannerPlacement
import com.example.data.AdminBroadcastMessage
import com.example.data.OfflineDownloadManager
import com.example.data.PremiumSubscriptionState
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.FirebaseConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.local.WatchlistItemEntity
import com.example.model.DownloadQualityOption
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.CastTvDevice
import com.example.ui.components.BottomNavTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the screen file holds small state readers and writers used by the
// home screen and its live TV hero slider, plus the image-load callbacks and the
// coroutine launchers that move the hero pager.

private fun readHeroImageUrl(state: MutableState<String>): String = state.value

private fun readHeroFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Both the success and the failure callbacks write through this one setter, so every change to a
 * hero image flag goes through here.
 */
private fun setHeroFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Any successful load clears the flag. The result parameter is there to fit the Coil callback
 * shape and is never read.
 */
internal fun onSlideImageLoaded(
    loadState: MutableState<Boolean>,
    result: AsyncImagePainter.State.Success
) {
    setHeroFlag(loadState, false)
}

// Falls back to the given URL once; if that is already in use or blank, marks the image as failed.
internal fun onSlideImageFailed(
    currentUrl: String,
    imageUrl: MutableState<String>,
    isLoading: MutableState<Boolean>,
    result: AsyncImagePainter.State.Error
) {
    // Example: imageUrl holds a primary URL that failed, and currentUrl is a different, non-blank
    // fallback. The URL is swapped and the image reloads. If that load fails too, the two URLs now
    // match, so the flag is set instead, and the callback cannot loop between the same two URLs.
    if (readHeroImageUrl(imageUrl) != currentUrl && currentUrl.isNotBlank()) {
        setHeroImageUrl(imageUrl, currentUrl)
    } else {
        setHeroFlag(isLoading, true)
    }
}

/**
 * Same body as onSlideImageLoaded, applied to whichever flag the caller passes.
 */
internal fun onSlideImageLoadedAlt(
    loaded: MutableState<Boolean>,
    result: AsyncImagePainter.State.Success
) {
    setHeroFlag(loaded, false)
}

internal fun onSlideImageFailedAlt(
    heroPhotoUrl: String,
    activeImageUrl: MutableState<String>,
    imageLoading: MutableState<Boolean>,
    result: AsyncImagePainter.State.Error
) {
    // With heroPhotoUrl blank, the first branch is skipped, so an error never writes an empty URL
    // into activeImageUrl and sets imageLoading to true at once.
    if (readHeroImageUrl(activeImageUrl) != heroPhotoUrl && heroPhotoUrl.isNotBlank()) {
        setHeroImageUrl(activeImageUrl, heroPhotoUrl)
    } else {
        setHeroFlag(imageLoading, true)
    }
}

private fun setHeroImageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passes the channel unchanged to the caller's play callback. onHeroChannelClickB has the
 * identical body.
 */
internal fun onHeroChannelClickA(onLiveChannelPlay: (LiveChannel) -> Unit, channel: LiveChannel) {
    onLiveChannelPlay(channel)
}

internal fun onHeroChannelClickB(onLiveChannelPlay: (LiveChannel) -> Unit, channel: LiveChannel) {
    onLiveChannelPlay(channel)
}

/**
 * Each launcher starts a fire-and-forget coroutine in the given scope and returns before any
 * scrolling happens. If that scope is cancelled, the running animation is cancelled with it.
 */
internal fun launchHeroPageSync(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        // This routine steps back one slide, the same as heroPageBackRoutine, and not to a fixed
        // page.
        heroPageSyncRoutine(pagerState, totalSlides)
    }
}

internal fun launchHeroPageAdvance(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        heroPageAdvanceRoutine(pagerState, totalSlides)
    }
}

internal fun launchHeroPageBack(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        heroPageBackRoutine(pagerState, totalSlides)
    }
}

internal fun launchHeroPageJump(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        heroPageJumpRoutine(pagerState, totalSlides)
    }
}

/**
 * The index is forwarded without any check against the slide count, so the caller supplies a page
 * the pager holds.
 */
internal fun launchHeroPageIndex(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    index: Int
) {
    coroutineScope.launch {
        heroPageIndexRoutine(pagerState, index)
    }
}

// Moves the hero pager one slide back, wrapping to the last slide.
private suspend fun heroPageSyncRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    // Guards the modulo below: with zero slides, an Int % 0 would throw ArithmeticException.
    if (totalSlides.isEmpty()) return
    // Adding size before the modulo keeps the dividend non-negative, because Kotlin's % takes the
    // sign of the dividend. With 5 slides on page 0: (0 - 1 + 5) % 5 = 4, the last slide.
    pagerState.animateScrollToPage((pagerState.currentPage - 1 + totalSlides.size) % totalSlides.size)
}

// Moves the hero pager one slide forward, wrapping to the first slide.
private suspend fun heroPageAdvanceRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    if (totalSlides.isEmpty()) return
    // With 5 slides on page 4: (4 + 1) % 5 = 0, so the pager wraps back to the first slide.
    pagerState.animateScrollToPage((pagerState.currentPage + 1) % totalSlides.size)
}

// Moves the hero pager one slide back, wrapping to the last slide.
private suspend fun heroPageBackRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    if (totalSlides.isEmpty()) return
    // Same formula as heroPageSyncRoutine. For example, with 3 slides on page 2: (2 - 1 + 3) % 3 =
    // 1.
    pagerState.animateScrollToPage((pagerState.currentPage - 1 + totalSlides.size) % totalSlides.size)
}

// Moves the hero pager one slide forward, wrapping to the first slide.
private suspend fun heroPageJumpRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    if (totalSlides.isEmpty()) return
    // Same formula as heroPageAdvanceRoutine. With a single slide it always targets page 0.
    pagerState.animateScrollToPage((pagerState.currentPage + 1) % totalSlides.size)
}

private suspend fun heroPageIndexRoutine(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}

/**
 * Reading .value inside a composable subscribes that composable to the state, so calling any of
 * these readers during composition makes the caller recompose when the value changes.
 */
private fun readDownloadPopupEvent(
    state: State<OfflineDownloadManager.DownloadCompletedPopupEvent?>
): OfflineDownloadManager.DownloadCompletedPopupEvent? = state.value

private fun readSelectedSection(state: State<String>): String = state.value

private fun isNavigationVisible(state: State<Boolean>): Boolean = state.value

private fun readBottomNavTab(state: State<BottomNavTab>): BottomNavTab = state.value

private fun setSelectedSection(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPendingRoute(state: State<String>): String = state.value

private fun setPendingRoute(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFocusedKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFocusedKey(state: State<String>): String = state.value

private fun setLibraryTab(state: MutableState<LibrarySectionTab>, value: LibrarySectionTab) {
    state.value = value
}

private fun readLiveChannels(state: State<List<LiveChannel>>): List<LiveChannel> = state.value

private fun readMediaItems(state: State<List<MediaContent>>): List<MediaContent> = state.value

private fun readEpisodeItems(state: State<List<EpisodeItem>>): List<EpisodeItem> = state.value

/**
 * Takes a plain State<Long>, so reading it returns a boxed Long, unlike the MutableLongState
 * written by setLongValue below.
 */
private fun readLongValue(state: State<Long>): Long = state.value

private fun isSearchActive(state: State<Boolean>): Boolean = state.value

private fun isLoadingContent(state: State<Boolean>): Boolean = state.value

private fun readSearchText(state: State<String>): String = state.value

private fun readDownloadedItems(state: State<List<DownloadedItemEntity>>): List<DownloadedItemEntity> = state.value

private fun readGenreIndex(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun readFavoriteIds(state: State<Set<String>>): Set<String> = state.value

private fun readPinnedIds(state: State<Set<String>>): Set<String> = state.value

private fun readActiveProfile(state: State<String>): String = state.value

private fun readWatchlistItems(state: State<List<WatchlistItemEntity>>): List<WatchlistItemEntity> = state.value

private fun readHiddenIds(state: State<Set<String>>): Set<String> = state.value

private fun readFirebaseConfig(state: State<FirebaseConfigEntity>): FirebaseConfigEntity = state.value

/**
 * Null is passed through unchanged, and callers must handle a missing account themselves.
 */
private fun readUserAccount(state: State<UserAccountEntity?>): UserAccountEntity? = state.value

private fun readHeroTitle(state: State<String>): String = state.value

private fun readHeroSubtitle(state: State<String>): String = state.value

private fun isPremiumUser(state: State<Boolean>): Boolean = state.value

private fun readCastDevice(state: State<CastTvDevice?>): CastTvDevice? = state.value

private fun readBroadcastMessage(state: State<AdminBroadcastMessage?>): AdminBroadcastMessage? = state.value

private fun readBannerPlacement(state: State<AdminBannerPlacement?>): AdminBannerPlacement? = state.value

private fun readPremiumState(state: State<PremiumSubscriptionState>): PremiumSubscriptionState = state.value

private fun readSeenIds(state: State<Set<String>>): Set<String> = state.value

private fun isCastConnected(state: State<Boolean>): Boolean = state.value

/**
 * Takes a non-null channel although the state is nullable, so this setter can select a channel but
 * never clear the selection.
 */
private fun setSelectedChannel(state: MutableState<LiveChannel?>, value: LiveChannel) {
    state.value = value
}

/**
 * Unlike setSelectedChannel, this setter accepts null, which clears the preview.
 */
private fun setPreviewChannel(state: MutableState<LiveChannel?>, value: LiveChannel?) {
    state.value = value
}

private fun setDetailsKey(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes through longValue, so the primitive Long is stored without boxing.
 */
private fun setLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Accepts null, which clears the selected content.
 */
private fun setSelectedContent(state: MutableState<MediaContent?>, value: MediaContent?) {
    state.value = value
}

private fun setDownloadQuality(state: MutableState<DownloadQualityOption>, value: DownloadQualityOption) {
    state.value = value
}

private fun readLiveTvFlag(state: State<Boolean>): Boolean = state.value

private fun setHeroTitle(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Stores the query exactly as given, without trimming, so a blank or whitespace query is kept
 * unchanged.
 */
private fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}
