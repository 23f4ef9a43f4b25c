package com.example.ui

import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager

/** Looks up the subscription for a phone number in Supabase and activates it when active. */
internal suspend fun NeliViewModel.signInWithPhoneRecord(cleanPhone: String) {
    val lookup = NeliSupabaseSyncManager.querySubscriptionByPhone(cleanPhone)
    if (lookup.isSuccess) {
        lookup.getOrNull()?.let { record ->
            if (record.isActive) {
                NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(
                    appContext,
                    record
                )
            }
        }
    }
}
