/*
 * Fetches the subscription record for a phone number and passes it on for local activation only
 * when it is active, returning quietly otherwise.
 */
package com.example.ui

import android.content.Context
import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager

/** Looks up the subscription for a phone number and activates it locally when it is active. */
internal suspend fun syncSubscriptionByPhone(appContext: Context, cleanPhone: String) {
    val quick = NeliSupabaseSyncManager.querySubscriptionByPhone(cleanPhone)
    if (!quick.isSuccess) return
    // A successful query can still carry no record, and that case also returns without changing
    // anything.
    val record = quick.getOrNull() ?: return
    if (record.isActive) {
        NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(appContext, record)
    }
}
