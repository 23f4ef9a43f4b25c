/*
 * Turns remote and keyboard presses into pager moves and playback actions on a vertical drama
 * screen. As a key callback it reads the native Android event and returns true when the press was
 * consumed. Up and down keys scroll through coroutines launched on the given scope, and select
 * keys act on the active slot.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.example.player.LivePlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerticalDramaKeyHandler(
    private val slots: List<VerticalDramaSlot>,
    private val pagerState: PagerState,
    private val startNextSeason: (VerticalDramaSlot.NextSeasonTransitionSlot) -> Unit,
    private val scope: CoroutineScope,
    private val activeSlot: VerticalDramaSlot?,
    private val playerController: LivePlayerController,
    private val showPlayPausePulse: MutableState<Boolean>
) : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleNativeKey(keyEvent.nativeKeyEvent)

    private fun handleNativeKey(nativeKeyEvent: android.view.KeyEvent): Boolean {
        // Only key-down is acted on, so one press never fires twice; other actions report
        // unhandled.
        if (nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) {
            return false
        }

        return when (nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP,
            android.view.KeyEvent.KEYCODE_CHANNEL_UP -> moveToPrevious()

            android.view.KeyEvent.KEYCODE_DPAD_DOWN,
            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> moveToNext()

            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // An episode slot toggles playback and raises the pulse flag, a transition slot
                // starts its season, and anything else stays unhandled.
                when (val slot = activeSlot) {
                    is VerticalDramaSlot.EpisodeSlot -> {
                        playerController.togglePlayPause()
                        showPlayPausePulse.value = true
                        true
                    }

                    is VerticalDramaSlot.NextSeasonTransitionSlot -> {
                        startNextSeason(slot)
                        true
                    }

                    else -> false
                }
            }

            else -> false
        }
    }

    private fun moveToPrevious(): Boolean {
        // At page zero there is nothing above, so the key passes on.
        if (pagerState.currentPage <= 0) return false
        scope.launch { animateToPreviousPage(pagerState) }
        return true
    }

    private fun moveToNext(): Boolean {
        // The slot on the current page is read; a season transition there starts that season
        // instead of scrolling.
        val next = slots.getOrNull(pagerState.currentPage)
        if (next is VerticalDramaSlot.NextSeasonTransitionSlot) {
            startNextSeason(next)
            return true
        }
        // No scroll past the last slot.
        if (pagerState.currentPage >= slots.lastIndex) return false
        scope.launch { animateToNextPage(pagerState) }
        return true
    }
}
