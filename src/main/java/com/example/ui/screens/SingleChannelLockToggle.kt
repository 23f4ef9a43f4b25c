/*
 * Wraps setting one channel's locked flag as a Boolean callback that writes the given value
 * through the admin manager and then reports it in shared feedback state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.NeliAdminManager
import com.example.model.LiveChannel

internal class SingleChannelLockToggle(
    private val context: Context,
    private val channel: LiveChannel,
    private val adminFeedback: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(locked: Boolean) {
        NeliAdminManager.setSingleChannelLock(context, channel.id, locked)
        // The value is set rather than flipped, so the message follows the argument and not any
        // returned state.
        adminFeedback.value = if (locked) {
            "${channel.name}: State ya kulipia imebadilishwa kuwa IMEFUNGWA kwenye Firebase!"
        } else {
            "${channel.name}: State ya kulipia imebadilishwa kuwa WAZI BURE kwenye Firebase!"
        }
    }
}
