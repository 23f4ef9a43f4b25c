/*
 * Wraps flipping one channel's hidden flag as a no-argument callback that then posts a named
 * confirmation into shared admin feedback state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.NeliAdminManager
import com.example.model.LiveChannel

internal class ToggleChannelHiddenAction(
    private val context: Context,
    private val channel: LiveChannel,
    private val adminFeedback: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The manager returns the state after the flip, so true means the channel is now hidden.
        val newHiddenState = NeliAdminManager.toggleChannelHidden(context, channel.id)
        adminFeedback.value = if (newHiddenState) {
            "${channel.name} imefichwa (Hidden)."
        } else {
            "${channel.name} inaonekana sasa (Visible)."
        }
    }
}
