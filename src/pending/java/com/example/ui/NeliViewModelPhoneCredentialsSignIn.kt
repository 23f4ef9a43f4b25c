package com.example.ui

import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager

/** Phone credentials sign-in: activates the Supabase subscription for the phone when active. */
internal suspend fun NeliViewModel.signInWithPhoneCredentialsRecord(cleanPhone: String) {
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
