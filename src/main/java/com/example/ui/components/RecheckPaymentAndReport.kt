/*
 * Handles a manual refresh of the payment popup. It snapshots the tracked order ids and gets one
 * combined verdict from verifyAcrossHarakaPayAndSupabase. It then clears the manual-refresh flag
 * and either passes a VerifiedPaid outcome to activateConfirmedPaymentAndShowTick or writes a
 * warning note for NotYetPaid. It never sends a USSD push; when the latest order failed, it only
 * zeroes the resend cooldown so the user can ask for a new push at once. Every parameter is a
 * Compose state holder shared with the popup, so each write here is what the UI shows next.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity

/**
 * Refresh tap: checks the payment with HarakaPay and Supabase.
 * Does NOT send a new USSD push itself; on a failed latest order it only resets the resend
 * cooldown and tells the user to request a new USSD.
 */
internal suspend fun recheckPaymentAndReport(
    trackedOrderIds: MutableState<List<String>>,
    sessionStartedAtMs: MutableLongState,
    wasAlreadyActiveBeforePopup: Boolean,
    normalizedPhone: String,
    isManualRefreshing: MutableState<Boolean>,
    context: Context,
    selectedPlan: SubscriptionPlanType,
    currentUser: UserAccountEntity?,
    hasConfirmedPayment: MutableState<Boolean>,
    isUssdRequestInFlight: MutableState<Boolean>,
    popupWarningNote: MutableState<String?>,
    stage: MutableState<PaymentPopupStage>,
    ussdResendCooldownSec: MutableIntState
) {
    // Reading the ids once gives both payment sources the same fixed list, so ids added while the
    // network calls run are left out of this check.
    val idsSnapshot = trackedOrderIds.value

    val outcome = verifyAcrossHarakaPayAndSupabase(
        sessionStartedAtMs = sessionStartedAtMs,
        wasAlreadyActiveBeforePopup = wasAlreadyActiveBeforePopup,
        normalizedPhone = normalizedPhone,
        orderIdsSnapshot = idsSnapshot
    )
    // This is cleared before the branch so the refresh indicator stops on every outcome, whether
    // paid, failed or still pending.
    isManualRefreshing.value = false

    when (outcome) {
        is DualPaymentCheckResult.VerifiedPaid -> activateConfirmedPaymentAndShowTick(
            context = context,
            selectedPlan = selectedPlan,
            normalizedPhone = normalizedPhone,
            currentUser = currentUser,
            hasConfirmedPayment = hasConfirmedPayment,
            isManualRefreshing = isManualRefreshing,
            isUssdRequestInFlight = isUssdRequestInFlight,
            popupWarningNote = popupWarningNote,
            stage = stage,
            outcome = outcome
        )

        is DualPaymentCheckResult.NotYetPaid -> {
            // A failed latest order takes precedence over the network-error case, so the user is
            // sent straight to requesting a new USSD.
            if (outcome.latestOrderFailed) {
                // Stop any resend countdown so a new USSD can be requested right away.
                ussdResendCooldownSec.intValue = 0
                // A blank failedStatusLabel falls back to a fixed word, so the parentheses in the
                // note are never empty.
                popupWarningNote.value = (
                    "Malipo hayakukamilika (${outcome.failedStatusLabel.ifBlank { "imesitishwa" }}). " +
                        "Bonyeza 'Omba USSD Upya' ili utumiwe ujumbe mwingine wa kuweka PIN."
                )
            } else {
                // When bothSourcesErrored is true the note asks the user to wait and refresh
                // again; otherwise it asks them to enter their PIN or request a new USSD.
                popupWarningNote.value = (
                    if (outcome.bothSourcesErrored) {
                        "Mtandao umeyumba wakati wa kukagua HarakaPay na Supabase. " +
                            "Subiri sekunde chache kisha bonyeza 'Nimelipa • Refresh' tena."
                    } else {
                        "Malipo bado hayajasoma. Hakikisha umeweka namba yako ya siri (PIN) kwenye ujumbe wa simu — kama hujapata ujumbe bonyeza 'Omba USSD Upya'."
                    }
                )
            }
        }
    }
}
