/*
 * Stages of a scan-to-cast session, each with a status key and a display title. WAITING_FOR_TV and
 * CONNECTED_TO_TV have keys that differ from their names, so matching a status string must compare
 * against statusKey, not name.
 */
package com.example.player

enum class ScanToCastConnectionStatus(val statusKey: String, val displayTitle: String) {
    IDLE("IDLE", "SCAN TO CAST"),
    CREATING_SESSION("CREATING_SESSION", "Connecting to TV..."),
    WAITING_FOR_TV("WAITING_FOR_RECEIVER", "Waiting for TV..."),
    CONNECTED_TO_TV("CONNECTED", "Connected to TV"),
    PAY_TO_WATCH("PAY_TO_WATCH", "Pay to Watch"),
    DISCONNECTED("DISCONNECTED", "Disconnected"),
    EXPIRED("EXPIRED", "Session Expired"),
    ERROR("ERROR", "Connection Issue")
}
