/*
 * Refreshes the realtime snapshot with the same call used after a transaction push.
 */
package com.example.data

import android.content.Context

internal suspend fun refreshCurrentDeviceWatching(context: Context) {
    NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(context, true)
}
