/*
 * Restores premium status for a newly selected account from the local device record stored under
 * its email. A usable record is copied onto the account state, saved to per-account preferences,
 * then published only if that account is still active.
 */
package com.example.data

import android.content.Context

import com.example.data.local.NeliDatabase

internal suspend fun switchActiveAccountTask(
    context: Context,
    cleanEmail: String,
    accountState: PremiumSubscriptionState
) {
    try {
        val dao = NeliDatabase.getInstance(context).mediaDao()
        val deviceRecord = dao.getDeviceSubscriptionByUserEmail(cleanEmail)
        val now = System.currentTimeMillis()
        // The record must be verified and unexpired, and the comparison is strict: expiresAtMs
        // equal to now is rejected.
        if (deviceRecord != null && deviceRecord.isVerified && deviceRecord.expiresAtMs > now) {
            val restoredState = accountState.copy(
                isVerified = true,
                planId = deviceRecord.planId,
                planTitle = deviceRecord.planTitle,
                amountTzs = deviceRecord.amountTzs,
                phoneNumber = deviceRecord.phoneNumber,
                orderId = deviceRecord.orderId,
                activatedAtMs = deviceRecord.activatedAtMs,
                expiresAtMs = deviceRecord.expiresAtMs,
                isPending = false
            )
            // Preferences are written before the active-account check, so the saved copy updates
            // even if another account became active meanwhile.
            NeliSubscriptionManager.saveAccountSubscriptionToPrefs(context, cleanEmail, restoredState)
            val currentState = NeliSubscriptionManager._subscriptionState.value
            // Only publish the restored state if this account is still the active one.
            if (currentState.linkedUserEmail.equals(cleanEmail, ignoreCase = true)) {
                NeliSubscriptionManager._subscriptionState.value = restoredState
            }
        }
    } catch (e: Throwable) {
        // Restoring from the local record is best-effort; failures are ignored.
    }
}
