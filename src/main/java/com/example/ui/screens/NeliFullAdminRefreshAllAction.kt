/*
 * Syncs all accounts from the cloud, then refreshes the realtime snapshot with flag true, before
 * clearing the refreshing state and posting a fixed banner.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliRealtimeAnalyticsManager

internal suspend fun neliFullAdminRefreshAllAction(
    context: Context,
    isRefreshingManual: MutableState<Boolean>,
    adminActionBanner: MutableState<String>
) {
    NeliFreeForeverAccountsManager.syncAllAccountsFromCloud(context)
    NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(context, true)
    // Runs only after both calls return, so an exception from either leaves the flag and banner
    // unchanged.
    isRefreshingManual.value = false
    adminActionBanner.value = "Data zote za Real-Time zimesasishwa sasa hivi!"
}
