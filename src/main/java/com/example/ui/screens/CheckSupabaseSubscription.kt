package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager
import com.example.data.local.UserAccountEntity

/**
 * Checks Supabase for an active subscription linked to this phone number.
 * If found, activates VIP on this device.
 */
private suspend fun checkSupabaseSubscription(
    normalizedPhone: String,
    context: Context,
    currentUser: UserAccountEntity?,
    onBackToHome: () -> Unit,
    isCheckingSupabaseVip: androidx.compose.runtime.MutableState<Boolean>,
    statusSuccessMessage: androidx.compose.runtime.MutableState<String?>,
    statusErrorMessage: androidx.compose.runtime.MutableState<String?>,
    activeMode: androidx.compose.runtime.MutableState<PremiumPageMode>
) {
    val queryResult = NeliSupabaseSyncManager.querySubscriptionByPhone(normalizedPhone)
    isCheckingSupabaseVip.value = false

    // A failed query is treated the same as having no subscription
    val sub = queryResult.getOrNull()
    if (sub != null && sub.isActive) {
        NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(context, sub)

        // Link cloud account email/name to local UID
        if (currentUser != null && currentUser.email.isNotBlank()) {
            NeliSubscriptionManager.linkUserAccountToSubscription(
                context,
                currentUser.uid,
                currentUser.email,
                currentUser.realName
            )
        }

        Toast.makeText(
            context,
            "Karibu Active Member! VIP yako imefunguliwa.",
            Toast.LENGTH_SHORT
        ).show()
        onBackToHome()
    } else {
        statusSuccessMessage.value = null
        statusErrorMessage.value =
            "Namba $normalizedPhone haijalipiwa au kifurushi kimeisha. Lipia sasa."
        activeMode.value = PremiumPageMode.LIPIA_VIFURUSHI
    }
}
