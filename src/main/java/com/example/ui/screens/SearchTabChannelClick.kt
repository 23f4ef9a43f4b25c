/*
 * Click handler that passes the channel it was built with to onChannelSelected.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class SearchTabChannelClick(private val onChannelSelected: (LiveChannel) -> Unit, private val channel: LiveChannel) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
