/*
 * The state of a scan-to-cast pairing with a TV: the session, how far it got, the channel the TV
 * plays and whether that channel waits for payment. The default is the idle state.
 */
package com.example.player

data class ScanToCastSessionState(
    val sessionId: String = "",
    val status: ScanToCastConnectionStatus = ScanToCastConnectionStatus.IDLE,
    val channelId: String = "",
    val isPayToWatchLocked: Boolean = false
)
