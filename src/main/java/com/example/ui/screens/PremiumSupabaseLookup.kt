/*
 * Looks up a subscription record by phone number and turns the outcome into a success flag and a
 * Swahili message in the caller's Compose states. An active record is also activated locally
 * through NeliSubscriptionManager. The checking flag is cleared before any branch runs, so it
 * resets however the lookup ends.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager

suspend fun PremiumSupabaseLookup(
    cleanPhone: String,
    isCheckingNishalipa: MutableState<Boolean>,
    context: Context,
    nishalipaIsSuccess: MutableState<Boolean>,
    nishalipaResultMessage: MutableState<String>
) {
    // Suspends until the query returns a Result whose record may be null when nothing matches the
    // phone.
    val lookupResult = NeliSupabaseSyncManager.querySubscriptionByPhone(cleanPhone)

    isCheckingNishalipa.value = false

    lookupResult.onSuccess { record ->
        if (record != null && record.isActive) {
            NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(context, record)
            nishalipaIsSuccess.value = true
            /**
             * expiresAtMs is epoch milliseconds, formatted in the device's default time zone.
             */
            val formattedExpiry = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.US).format(java.util.Date(record.expiresAtMs))
            /**
             * toInt() truncates the fraction, so 1500.9 is shown as 1500.
             */
            nishalipaResultMessage.value = "Hongera! Malipo yako ya TSh ${record.amountPaid.toInt()} yamethibitishwa kwenye Supabase. VIP yako inafanya kazi mpaka $formattedExpiry!"
        } else if (record != null) {
            nishalipaIsSuccess.value = false
            nishalipaResultMessage.value = "Malipo yalipatikana kwenye Supabase lakini kifurushi chako kiliisha tarehe ${java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(java.util.Date(record.expiresAtMs))}. Tafadhali lipia kifurushi kipya."
        } else {
            nishalipaIsSuccess.value = false
            nishalipaResultMessage.value = "Hakuna malipo yaliyopatikana kwenye Supabase kwa namba $cleanPhone. Tafadhali hakikisha umeandika namba sahihi uliyolipia."
        }
    }.onFailure { error ->
        nishalipaIsSuccess.value = false
        // Uses a fixed fallback text when the exception carries no message.
        nishalipaResultMessage.value = "Hitilafu ya mtandao: ${error.message ?: "Haikuweza kuunganisha na Supabase"}"
    }
}
