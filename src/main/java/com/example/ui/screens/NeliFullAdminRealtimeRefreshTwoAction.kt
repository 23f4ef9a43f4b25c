/*
 * Same single call as the first numbered action: a realtime snapshot refresh with flag false.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.NeliRealtimeAnalyticsManager

internal suspend fun neliFullAdminRealtimeRefreshTwoAction(context: Context) {
    NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(context, false)
}
