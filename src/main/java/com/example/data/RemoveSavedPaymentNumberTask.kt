/*
 * Persists an already cleared subscription state into the local database, and catches and drops
 * any thrown error so the caller always continues.
 */
package com.example.data

import android.content.Context

import com.example.data.local.NeliDatabase

internal suspend fun removeSavedPaymentNumberTask(
    context: Context,
    clearedState: PremiumSubscriptionState
) {
    try {
        val dao = NeliDatabase.getInstance(context).mediaDao()
        NeliSubscriptionManager.saveRealSubscriptionDataByDeviceIp(dao, clearedState)
    } catch (e: Throwable) {
        // Persisting the cleared state is best-effort; failures are ignored.
    }
}
