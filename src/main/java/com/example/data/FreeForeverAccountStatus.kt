/*
 * Tracks one account's connected device slots against its device limit, computing count and
 * fullness on every read.
 */
package com.example.data

/**
 * Estado de uma conta por ID (modo Free Forever): quantos aparelhos a conta
 * tem ligados agora e se já atingiu o limite.
 */
data class FreeForeverAccountStatus(
    val email: String,
    val displayName: String,
    val password: String = "PLACEHOLDER_PASSWORD",
    val maxDevices: Int = 2,
    val activeDevices: List<FreeForeverDeviceSlot> = emptyList()
) {
    val activeDeviceCount: Int get() = activeDevices.size
    /**
     * Two slots already fill the default limit of 2.
     */
    val isFull: Boolean get() = activeDeviceCount >= maxDevices
}
