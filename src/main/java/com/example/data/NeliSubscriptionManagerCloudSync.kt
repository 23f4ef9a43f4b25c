/*
 * The members of NeliSubscriptionManager that also pull the subscription from Firebase (through
 * NeliFirebaseSyncManager): start-up and switching the signed-in account. They wait here until
 * NeliFirebaseSyncManager compiles.
 */
package com.example.data

import android.content.Context

/** Loads the saved state, then lines it up with the signed-in account (SyncSubscriptionOnInit.kt). */
suspend fun NeliSubscriptionManager.initialize(context: Context) {
    _subscriptionState.value = loadSavedState(context)
    syncSubscriptionOnInit(context, prefs(context))
}

/** Shows the package of the account now signed in; empty uid, email and name mean signed out. */
suspend fun NeliSubscriptionManager.switchActiveAccount(context: Context, uid: String, email: String, realName: String) {
    val cleanEmail = email.trim().lowercase()
    val current = _subscriptionState.value
    // A guest's package bought just now moves to the account that signs in after paying.
    if (cleanEmail.isNotBlank() && current.requiresPostPaymentAuth && current.isActiveNow()) {
        linkUserAccountToSubscription(context, uid, cleanEmail, realName)
        return
    }
    val accountState = if (cleanEmail.isBlank()) {
        PremiumSubscriptionState(deviceIpAddress = current.deviceIpAddress, deviceId = current.deviceId)
    } else {
        loadAccountSubscriptionFromPrefs(context, cleanEmail)
            .copy(linkedUserUid = uid, linkedUserEmail = cleanEmail, linkedUserName = realName)
    }
    publish(context, accountState)
    switchActiveAccountTask(context, cleanEmail, accountState)
    switchActiveAccountSyncTask(context, uid, cleanEmail)
}
