/*
 * Immutable per-location record of user, online, watching and premium counts plus a top channel,
 * optionally flagged as the device's location.
 */
package com.example.data

data class TanzaniaLocationStat(
    val id: String,
    val city: String,
    val district: String,
    val street: String,
    val totalUsers: Int,
    val onlineNow: Int,
    val watchingNow: Int,
    val premiumUsers: Int,
    val topWatchedChannel: String,
    val isCurrentDeviceLocation: Boolean = false
)
