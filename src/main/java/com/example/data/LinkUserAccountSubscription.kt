/*
 * Applies an updated subscription state. A verified state is saved by device, while an unverified
 * one may be replaced by a still-valid verified Room record for the email; if no such record
 * exists, nothing changes. A restored state is written to per-account prefs, then the shared state
 * flow, then the given prefs. Errors are swallowed.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.NeliDatabase

internal suspend fun linkUserAccountSubscription(
    context: Context,
    updated: PremiumSubscriptionState,
    cleanEmail: String,
    prefs: SharedPreferences
) {
    try {
        val db = NeliDatabase.getInstance(context)
        val dao = db.mediaDao()
        if (updated.isVerified) {
            NeliSubscriptionManager.saveRealSubscriptionDataByDeviceIp(dao, updated)
        } else {
            // Look for a verified subscription stored in Room for this user account
            if (cleanEmail.isNotBlank() && !NeliSubscriptionManager.isNumberManuallyRemoved(context)) {
                val existingRecord = dao.getDeviceSubscriptionByUserEmail(cleanEmail)
                val nowMs = System.currentTimeMillis()
                // The record must be verified and not yet expired; an expiresAtMs equal to nowMs
                // counts as expired.
                if (existingRecord != null && existingRecord.isVerified && existingRecord.expiresAtMs > nowMs) {
                    // Restore premium state from the Room record
                    val restoredState = updated.copy(
                        isVerified = true,
                        planId = existingRecord.planId,
                        planTitle = existingRecord.planTitle,
                        amountTzs = existingRecord.amountTzs,
                        phoneNumber = existingRecord.phoneNumber,
                        orderId = existingRecord.orderId,
                        activatedAtMs = existingRecord.activatedAtMs,
                        expiresAtMs = existingRecord.expiresAtMs,
                        isPending = false
                    )
                    NeliSubscriptionManager.saveAccountSubscriptionToPrefs(context, cleanEmail, restoredState)
                    NeliSubscriptionManager._subscriptionState.value = restoredState
                    // These keys mirror the restored fields so the flat prefs match the emitted
                    // state; apply writes asynchronously.
                    prefs.edit()
                        .putBoolean("is_verified", true)
                        .putString("plan_id", restoredState.planId)
                        .putString("plan_title", restoredState.planTitle)
                        .putInt("amount_tzs", restoredState.amountTzs)
                        .putString("phone_number", restoredState.phoneNumber)
                        .putString("order_id", restoredState.orderId)
                        .putLong("activated_at_ms", restoredState.activatedAtMs)
                        .putLong("expires_at_ms", restoredState.expiresAtMs)
                        .apply()
                }
            }
        }
    } catch (e: Throwable) {
        // Failures are ignored
    }
}
