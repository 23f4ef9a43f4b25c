/*
 * Turns remote-control key events into player actions on TV devices, and is itself the (KeyEvent)
 * -> Boolean callback, returning true when it consumes a key. On any other device every event
 * passes through unhandled. Digit key-downs go to NeliTvRemoteNumberController, and all other
 * actions fire on key-up. On key-up, an active number entry gets first claim on Back and confirm
 * keys before the general mapping runs. That mapping reads the shared uiState and activeChannel
 * and reads and writes areControlsVisible, so arrow keys seek in non-live content but change
 * channel on live broadcasts only while the controls are hidden.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.example.model.LiveChannel
import com.example.player.LivePlayerController
import com.example.player.PlayerUiState
import com.example.ui.tv.NeliTvRemoteNumberController

internal class TvRemoteKeyHandler(
    private val isTvDevice: Boolean,
    private val handleExit: () -> Unit,
    private val playerController: LivePlayerController,
    private val switchLiveChannelByOffset: (Int) -> Unit,
    private val uiState: State<PlayerUiState>,
    private val activeChannel: State<LiveChannel>,
    private val areControlsVisible: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        // Returning false for every event leaves all input on non-TV devices to other handlers.
        if (!isTvDevice) {
            return false
        }
        if (keyEvent.type == KeyEventType.KeyDown) {
            // Digit keys feed the remote's channel-number entry; other key-downs are not consumed.
            val digit = when (keyEvent.key) {
                Key.Zero, Key.NumPad0 -> 0
                Key.One, Key.NumPad1 -> 1
                Key.Two, Key.NumPad2 -> 2
                Key.Three, Key.NumPad3 -> 3
                Key.Four, Key.NumPad4 -> 4
                Key.Five, Key.NumPad5 -> 5
                Key.Six, Key.NumPad6 -> 6
                Key.Seven, Key.NumPad7 -> 7
                Key.Eight, Key.NumPad8 -> 8
                Key.Nine, Key.NumPad9 -> 9
                else -> null
            }
            if (digit != null) {
                NeliTvRemoteNumberController.onDigitPressed(digit)
                return true
            }
            // Back, Enter and the arrows are handled only on their key-up further down, so each
            // press acts once.
            return false
        } else if (keyEvent.type != KeyEventType.KeyUp) {
            return false
        }
        // While a channel number is being entered, Back cancels the entry instead of exiting, and
        // confirm keys commit it early.
        if (keyEvent.type == KeyEventType.KeyUp && NeliTvRemoteNumberController.state.value.isActive) {
            when (keyEvent.key) {
                Key.Back, Key.Escape -> {
                    NeliTvRemoteNumberController.cancelIfActive()
                    return true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // If commitNowIfActive returns false, the key falls through to the general
                    // mapping below and acts as a normal confirm.
                    if (NeliTvRemoteNumberController.commitNowIfActive()) {
                        return true
                    }
                }
            }
        }
        return when {
            // Back and Escape get here only when no number entry claimed them, so they call
            // handleExit.
            keyEvent.key == Key.Back || keyEvent.key == Key.Escape -> {
                handleExit()
                true
            }

            keyEvent.key == Key.DirectionCenter ||
                keyEvent.key == Key.Enter ||
                keyEvent.key == Key.NumPadEnter ||
                keyEvent.key == Key.MediaPlayPause -> {
                // An Error state takes priority, so confirm retries on any channel type; non-live
                // content toggles play and pause and shows the controls, while on a live broadcast
                // confirm only flips control visibility.
                if (uiState.value is PlayerUiState.Error) {
                    playerController.retry()
                } else if (!activeChannel.value.isLiveBroadcast) {
                    playerController.togglePlayPause()
                    areControlsVisible.value = true
                } else {
                    areControlsVisible.value = !areControlsVisible.value
                }
                true
            }

            keyEvent.key == Key.DirectionLeft || keyEvent.key == Key.MediaRewind -> {
                if (!activeChannel.value.isLiveBroadcast) {
                    // Non-live content seeks by -10_000 and reveals the controls; on a live
                    // broadcast Left moves to the previous channel only while the controls are
                    // hidden, and otherwise returns false so the event propagates.
                    playerController.seekRelative(-10_000L)
                    areControlsVisible.value = true
                    true
                } else if (!areControlsVisible.value) {
                    switchLiveChannelByOffset(-1)
                    true
                } else {
                    false
                }
            }

            keyEvent.key == Key.DirectionRight || keyEvent.key == Key.MediaFastForward -> {
                if (!activeChannel.value.isLiveBroadcast) {
                    // Mirror of the Left branch: seek by +10_000, or move to the next live channel
                    // while the controls are hidden.
                    playerController.seekRelative(10_000L)
                    areControlsVisible.value = true
                    true
                } else if (!areControlsVisible.value) {
                    switchLiveChannelByOffset(1)
                    true
                } else {
                    false
                }
            }

            keyEvent.key == Key.ChannelUp || keyEvent.key == Key.PageUp -> {
                // Channel and page keys act only on live broadcasts, whatever the control
                // visibility, and are left unconsumed on non-live content.
                if (activeChannel.value.isLiveBroadcast) {
                    switchLiveChannelByOffset(1)
                    true
                } else {
                    false
                }
            }

            keyEvent.key == Key.ChannelDown || keyEvent.key == Key.PageDown -> {
                if (activeChannel.value.isLiveBroadcast) {
                    switchLiveChannelByOffset(-1)
                    true
                } else {
                    false
                }
            }

            // Showing the controls leaves the key unconsumed.
            keyEvent.key == Key.DirectionUp -> {
                // Example: with the controls hidden on a live broadcast, Up moves to offset +1 and
                // is consumed; with the controls visible, or on non-live content, it only sets
                // them visible.
                if (areControlsVisible.value || !activeChannel.value.isLiveBroadcast) {
                    areControlsVisible.value = true
                    false
                } else {
                    switchLiveChannelByOffset(1)
                    true
                }
            }

            keyEvent.key == Key.DirectionDown -> {
                // Same rule as Up, with offset -1.
                if (areControlsVisible.value || !activeChannel.value.isLiveBroadcast) {
                    areControlsVisible.value = true
                    false
                } else {
                    switchLiveChannelByOffset(-1)
                    true
                }
            }

            else -> false
        }
    }
}
