/*
 * Stores a subscription state taken from the cloud into the local database, and catches and drops
 * any thrown error so the caller continues.
 */
package com.example.data

import android.content.Context

import com.example.data.local.NeliDatabase

internal suspend fun restoreSubscriptionFromCloudTask(
    context: Context,
    cloudState: PremiumSubscriptionState
) {
    try {
        val dao = NeliDatabase.getInstance(context).mediaDao()
        NeliSubscriptionManager.saveRealSubscriptionDataByDeviceIp(dao, cloudState)
    } catch (e: Throwable) {
        // Persisting the restored state is best-effort; failures are ignored.
    }
}
