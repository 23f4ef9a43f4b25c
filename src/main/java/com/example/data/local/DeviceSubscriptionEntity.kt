/*
 * Records a device's subscription plan, payment details and activation and expiry times in epoch
 * milliseconds. The linked user fields default to empty.
 */
package com.example.data.local

/**
 * updatedAtMs defaults to the clock time when an instance is built, but copy() keeps the existing
 * value unless a new one is passed.
 */
data class DeviceSubscriptionEntity(
    val deviceIpAddress: String,
    val deviceId: String,
    val isVerified: Boolean,
    val planId: String,
    val planTitle: String,
    val amountTzs: Int,
    val phoneNumber: String,
    val orderId: String,
    val activatedAtMs: Long,
    val expiresAtMs: Long,
    val linkedUserUid: String = "",
    val linkedUserEmail: String = "",
    val linkedUserName: String = "",
    val updatedAtMs: Long = System.currentTimeMillis()
)
