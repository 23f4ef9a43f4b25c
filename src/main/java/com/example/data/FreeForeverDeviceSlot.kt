/*
 * One device signed in to a free-forever account, as the device registry in the Realtime Database
 * keeps it under the account.
 */
package com.example.data

data class FreeForeverDeviceSlot(
    val deviceId: String,
    val deviceName: String,
    val lastSeenMs: Long
)
