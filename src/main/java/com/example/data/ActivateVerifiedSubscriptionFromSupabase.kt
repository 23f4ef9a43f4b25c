/*
 * Stores newState through the DAO's device-keyed save without consulting the active user, and
 * discards any thrown error.
 */
package com.example.data

import android.content.Context
import com.example.data.local.NeliDatabase

internal suspend fun activateVerifiedSubscriptionFromSupabase(
    context: Context,
    newState: PremiumSubscriptionState
) {
    try {
        val db = NeliDatabase.getInstance(context)
        val dao = db.mediaDao()
        NeliSubscriptionManager.saveRealSubscriptionDataByDeviceIp(
            dao,
            newState
        )
    } catch (e: Throwable) {
        // Failures are ignored
    }
}
