/*
 * Delegates to the sync manager to pull this user's subscription from Firebase.
 */
package com.example.data

import android.content.Context

internal suspend fun switchActiveAccountSyncTask(
    context: Context,
    uid: String,
    cleanEmail: String
) {
    NeliFirebaseSyncManager.syncUserSubscriptionFromFirebase(context, uid, cleanEmail)
}
