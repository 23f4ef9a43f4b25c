/*
 * Pushes a confirmed transaction to the cloud, then refreshes the realtime snapshot, in that
 * order.
 */
package com.example.data

import android.content.Context

internal suspend fun pushHarakaPayTransactionAndRefresh(newRecord: HarakaPayTransactionRecord, appCtx: Context?) {
    // 1. Push the confirmed transaction record to the cloud
    NeliRealtimeAnalyticsManager.pushConfirmedTransactionToCloud(newRecord)
    // 2. Refresh the realtime snapshot immediately
    NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(appCtx!!, true)
}
