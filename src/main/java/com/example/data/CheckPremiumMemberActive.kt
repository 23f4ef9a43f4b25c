/*
 * Saves expiredState by device, then refreshes the realtime snapshot. A null appCtx fails at the
 * first !! and is swallowed along with any other error.
 */
package com.example.data

import android.content.Context
import com.example.data.local.NeliDatabase

internal suspend fun checkPremiumMemberActive(
    appCtx: Context?,
    expiredState: PremiumSubscriptionState
) {
    try {
        val db = NeliDatabase.getInstance(appCtx!!)
        NeliSubscriptionManager.saveRealSubscriptionDataByDeviceIp(db.mediaDao(), expiredState)
        NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(appCtx!!, false)
    } catch (e: Throwable) {
        // Failures are ignored
    }
}
