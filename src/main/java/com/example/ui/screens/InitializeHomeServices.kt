/*
 * Refreshes the view model's connectivity state, then initializes the subscription and admin
 * managers with the context, in that order, starts the Realtime Database sync that hands the
 * admin's locks, announcements and update notes to them, and loads the free-forever accounts, whose
 * two-device rule the sign-ins and account switches check.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.NeliAdminManager
import com.example.data.NeliFirebaseSyncManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.ui.NeliViewModel

internal suspend fun initializeHomeServices(
    neliViewModel: NeliViewModel,
    context: Context
) {
    neliViewModel.refreshConnectivityState()
    NeliSubscriptionManager.initialize(context)
    NeliAdminManager.initialize(context)
    NeliFirebaseSyncManager.initialize(context)
    NeliFreeForeverAccountsManager.syncAllAccountsFromCloud(context)
}
