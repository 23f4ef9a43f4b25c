/*
 * Refreshes the realtime snapshot with flag false, identical in behavior to the other numbered
 * actions.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.NeliRealtimeAnalyticsManager

internal suspend fun neliFullAdminRealtimeRefreshThreeAction(context: Context) {
    NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(context, false)
}
