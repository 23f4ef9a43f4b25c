/*
 * Records a newly verified subscription, choosing the account or the device as its owner based on
 * the active user in Room. Every thrown error is swallowed.
 */
package com.example.data

import android.content.Context
import com.example.data.local.NeliDatabase

internal suspend fun activateVerifiedSubscription(
    context: Context,
    newState: PremiumSubscriptionState
) {
    try {
        val db = NeliDatabase.getInstance(context)
        val dao = db.mediaDao()
        
        val activeUser = dao.getActiveUserOnce()
        // A user with a blank email counts as absent, so newState is stored per device instead.
        // The account path passes only the user's identity, not newState.
        if (activeUser != null && activeUser.email.isNotBlank()) {
            NeliSubscriptionManager.linkUserAccountToSubscription(
                context,
                activeUser.uid,
                activeUser.email,
                activeUser.realName
            )
        } else {
            NeliSubscriptionManager.saveRealSubscriptionDataByDeviceIp(
                dao,
                newState
            )
        }
    } catch (e: Throwable) {
        // Failures are ignored
    }
}
