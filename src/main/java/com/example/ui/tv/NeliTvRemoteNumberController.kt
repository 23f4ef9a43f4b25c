/*
 * Holds one shared state for typing a channel number on a TV remote. Key codes become digits,
 * digits build up in a StateFlow, and commit or cancel requests change counters that observers
 * read. inputVersion rises on every digit, clear or not-found message, so each edit is a new value
 * even when the digits are the same. commitNowTick rises only when an immediate commit is
 * requested. After showNotFound, the next digit drops the message and starts a fresh entry, and
 * resolveChannelByNumber maps the entered number to a channel by one-based position.
 */
package com.example.ui.tv

import android.view.KeyEvent
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Channel-number entry state controller.
 *
 * Provides a singleton state flow for the number-entry overlay. Pressing a
 * `KEYCODE_NUMPAD_N` / `KEYCODE_N` key (N in 0..9) appends a digit to the
 * current entry; once [MAX_DIGITS] digits are entered, the next digit starts
 * a new entry.
 *
 * The controller exposes callbacks to commit immediately and to cancel the
 * entry.
 */
object NeliTvRemoteNumberController {

    /** Milliseconds to wait after the last keystroke before auto-committing. */
    const val AUTO_TUNE_DELAY_MS: Long = 3000L

    /** Maximum digits in one entry; a further digit starts a new entry. */
    const val MAX_DIGITS: Int = 3

    /** Represents the UI state of number entry. */
    data class NumberEntryState(
        val digits: String = "",
        val inputVersion: Long = 0L,
        val commitNowTick: Long = 0L,
        val notFoundMessage: String? = null
    ) {
        /**
         * True while digits are present or a non-blank not-found message is shown; a blank message
         * on its own does not count.
         */
        val isActive: Boolean get() = digits.isNotEmpty() || !notFoundMessage.isNullOrBlank()

        /**
         * Null when the entry is empty or parses to 0; for example, after "123", pressing 0 leaves
         * "0", which gives null.
         */
        val parsedChannelNumber: Int?
            get() = digits.toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * Private writable holder; outside code sees only the read-only view below.
     */
    private val _state = MutableStateFlow(NumberEntryState())
    val state: StateFlow<NumberEntryState> = _state.asStateFlow()

    /**
     * Top-row and numeric-keypad codes map to the same digit; any other key returns null.
     */
    fun keyCodeToDigit(keyCode: Int): Int? {
        return when (keyCode) {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> 0
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> 1
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> 2
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> 3
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> 4
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> 5
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> 6
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> 7
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> 8
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> 9
            else -> null
        }
    }

    /**
     * With digits "12", pressing 5 gives "125"; pressing 7 next gives "7", because the entry
     * already holds MAX_DIGITS digits.
     */
    fun onDigitPressed(digit: Int) {
        if (digit !in 0..9) return
        val current = _state.value
        // A pending not-found message means the previous entry failed, so the new digit starts
        // from empty instead of being appended.
        val nextDigits = if (current.notFoundMessage != null) {
            ""
        } else {
            current.digits
        }
        // Avoid leading zero being pressed as the first digit.
        if (nextDigits.isEmpty() && digit == 0) return
        val combined = if (nextDigits.length >= MAX_DIGITS) {
            digit.toString()
        } else {
            nextDigits + digit
        }
        // Setting notFoundMessage to null here hides the error as soon as typing resumes.
        _state.value = current.copy(
            digits = combined,
            inputVersion = current.inputVersion + 1,
            notFoundMessage = null
        )
    }

    fun commitNowIfActive(): Boolean {
        val current = _state.value
        // Only digits count here; a not-found message alone returns false and leaves the state
        // unchanged.
        if (current.digits.isEmpty()) return false
        // Incrementing a counter instead of setting a flag makes each request a distinct value,
        // which StateFlow does not drop as equal to the previous one.
        _state.value = current.copy(commitNowTick = current.commitNowTick + 1)
        return true
    }

    fun cancelIfActive(): Boolean {
        if (!_state.value.isActive) return false
        clear()
        return true
    }

    /**
     * Empties the digits so the message is shown alone, which keeps isActive true for a non-blank
     * message.
     */
    fun showNotFound(message: String) {
        val current = _state.value
        _state.value = current.copy(inputVersion = current.inputVersion + 1, notFoundMessage = message, digits = "")
    }

    /**
     * commitNowTick is kept as it is; only the digits and the message are reset.
     */
    fun clear() {
        val current = _state.value
        _state.value = current.copy(
            digits = "",
            inputVersion = current.inputVersion + 1,
            notFoundMessage = null
        )
    }

    /**
     * Resolve the channel at the requested number against the prioritized list.
     * Returns null if the number is out of range.
     */
    fun resolveChannelByNumber(
        channels: List<LiveChannel>,
        channelNumber: Int
    ): LiveChannel? {
        // Numbers are one-based, so 1 picks index 0; a number past the end of the prioritized list
        // gives null through getOrNull.
        if (channelNumber <= 0) return null
        val prioritized = ChannelRepository.getPrioritizedAllChannels(channels)
        return prioritized.getOrNull(channelNumber - 1)
    }
}
