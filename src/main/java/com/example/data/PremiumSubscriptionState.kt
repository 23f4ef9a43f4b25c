/*
 * What the device knows about the user's premium package: the plan and payment that bought it,
 * when it started and ends, the account it is linked to and an order still waiting for payment.
 */
package com.example.data

data class PremiumSubscriptionState(
    val isVerified: Boolean = false,
    val planId: String = "",
    val planTitle: String = "",
    val amountTzs: Int = 0,
    val phoneNumber: String = "",
    val orderId: String = "",
    val deviceIpAddress: String = "",
    val deviceId: String = "",
    val activatedAtMs: Long = 0L,
    val expiresAtMs: Long = 0L,
    val linkedUserUid: String = "",
    val linkedUserEmail: String = "",
    val linkedUserName: String = "",
    val isPending: Boolean = false,
    val pendingPhone: String = "",
    val pendingOrderId: String = "",
    val pendingPlanId: String = "",
    val isFreeForeverAccount: Boolean = false,
    // Set when a guest paid, so the app asks them to sign in and the package follows the account.
    val requiresPostPaymentAuth: Boolean = false
) {
    /** The premium check: a verified payment whose package has not run out at this moment. */
    fun isActiveNow(): Boolean = isVerified && expiresAtMs > System.currentTimeMillis()
}
