/*
 * Checks a normalized phone number against the remote subscription store and acts on the answer.
 * The verifying flag is cleared as soon as the lookup returns. An active record is activated
 * locally and linked to the signed-in user when that user has a non-blank email; then a toast is
 * shown and onPaymentUnlockedChannel receives the channel. Any other outcome writes a message
 * containing the number into paidLookupError.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel

internal suspend fun checkQuickPaySubscription(
    normalized: String,
    context: Context,
    currentUser: UserAccountEntity?,
    channel: LiveChannel,
    isVerifyingPaidNumber: MutableState<Boolean>,
    onPaymentUnlockedChannel: (LiveChannel) -> Unit,
    paidLookupError: MutableState<String>
) {
    val result = NeliSupabaseSyncManager.querySubscriptionByPhone(normalized)
    isVerifyingPaidNumber.value = false
    // A failed lookup is treated the same as no active subscription
    val record = result.getOrNull()
    if (record?.isActive == true) {
        NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(context, record)
        // Linking is skipped when there is no user or no email, but activation still happens.
        if (currentUser != null && currentUser.email.isNotBlank()) {
            NeliSubscriptionManager.linkUserAccountToSubscription(
                context,
                currentUser.uid,
                currentUser.email,
                currentUser.realName
            )
        }
        Toast.makeText(context, "Karibu Active Member! Channel za VIP zimefunguliwa.", Toast.LENGTH_SHORT).show()
        onPaymentUnlockedChannel(channel)
    } else {
        paidLookupError.value = "Namba $normalized haijalipiwa au kifurushi kimeisha. Lipia sasa kufungua VIP."
    }
}
