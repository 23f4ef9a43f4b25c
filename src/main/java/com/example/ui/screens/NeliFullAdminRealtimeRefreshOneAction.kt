/*
 * Suspends while refreshing the realtime snapshot with flag false, without touching any UI state.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.NeliRealtimeAnalyticsManager

internal suspend fun neliFullAdminRealtimeRefreshOneAction(context: Context) {
    NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(context, false)
}
