/*
 * Forwards every argument unchanged to sendSingleFlightUssdPush and adds only isRetry = false.
 * The state holders are the caller's own instances, so the flags, notes, attempt count, cooldown
 * and stage that the push updates are the same ones the refresh path reads.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity

/**
 * Sends one USSD push through [sendSingleFlightUssdPush].
 */
internal suspend fun sendUssdPushOnce(
    normalizedPhone: String,
    selectedPlan: SubscriptionPlanType,
    isUssdRequestInFlight: MutableState<Boolean>,
    hasConfirmedPayment: MutableState<Boolean>,
    popupWarningNote: MutableState<String?>,
    trackedOrderIds: MutableState<List<String>>,
    popupInfoNote: MutableState<String>,
    sessionStartedAtMs: MutableLongState,
    wasAlreadyActiveBeforePopup: Boolean,
    context: Context,
    currentUser: UserAccountEntity?,
    isManualRefreshing: MutableState<Boolean>,
    stage: MutableState<PaymentPopupStage>,
    ussdAttemptCount: MutableIntState,
    ussdResendCooldownSec: MutableIntState
) {
    // isRetry is the one value not taken from the caller; every other argument is passed
    // through by name with no change.
    sendSingleFlightUssdPush(
        normalizedPhone = normalizedPhone,
        selectedPlan = selectedPlan,
        isUssdRequestInFlight = isUssdRequestInFlight,
        hasConfirmedPayment = hasConfirmedPayment,
        popupWarningNote = popupWarningNote,
        trackedOrderIds = trackedOrderIds,
        popupInfoNote = popupInfoNote,
        sessionStartedAtMs = sessionStartedAtMs,
        wasAlreadyActiveBeforePopup = wasAlreadyActiveBeforePopup,
        context = context,
        currentUser = currentUser,
        isManualRefreshing = isManualRefreshing,
        stage = stage,
        ussdAttemptCount = ussdAttemptCount,
        ussdResendCooldownSec = ussdResendCooldownSec,
        isRetry = false
    )
}
