/*
 * Runs at startup to bring subscription state in line with the active Room user, pulling it from
 * Firebase only when allowed. Every thrown error is swallowed.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.NeliDatabase

internal suspend fun syncSubscriptionOnInit(context: Context, prefs: SharedPreferences) {
    try {
        val db = NeliDatabase.getInstance(context)
        val dao = db.mediaDao()
        val activeUser = dao.getActiveUserOnce()
        if (activeUser == null || activeUser.email.isBlank()) {
            // Empty uid, email and name switch to no account before returning.
            NeliSubscriptionManager.switchActiveAccount(context, "", "", "")
            return
        }

        if (prefs.getBoolean("number_manually_removed", false)) {
            return
        }

        // Sync from Firebase on startup
        NeliFirebaseSyncManager.syncUserSubscriptionFromFirebase(context, activeUser.uid, activeUser.email)
    } catch (e: Throwable) {
        // Failures are ignored
    }
}
