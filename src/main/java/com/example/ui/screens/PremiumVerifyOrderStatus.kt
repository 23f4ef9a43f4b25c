/*
 * Checks an order's payment status and updates the checkout screen's states from the answer. A
 * completed order activates the pending plan, shows a success message, moves the checkout to
 * VERIFIED_SUCCESS and, if a channel was waiting, calls the continue-watching callback. Any other
 * status, or a failed call, sets error feedback and leaves checkoutStep unchanged, so the user can
 * verify again.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.NeliSubscriptionManager
import com.example.data.PaymentService
import com.example.data.PremiumSubscriptionState
import com.example.data.SubscriptionPlanType
import com.example.model.LiveChannel

suspend fun PremiumVerifyOrderStatus(
    service: PaymentService,
    ordId: String,
    isVerifyingStatus: MutableState<Boolean>,
    context: Context,
    pendingPlan: SubscriptionPlanType,
    pendingChannelToResume: LiveChannel?,
    onPaymentCompletedContinueWatching: () -> Unit,
    subState: State<PremiumSubscriptionState>,
    phoneInput: MutableState<String>,
    isErrorFeedback: MutableState<Boolean>,
    statusFeedbackMessage: MutableState<String>,
    checkoutStep: MutableState<PremiumCheckoutStep>
) {
    // A failed Result means the status could not be fetched, while a successful one may still hold
    // an unfinished order.
    val statusResult = service.verifyOrderStatus(ordId)

    // Cleared before either outcome is handled, so the verifying indicator stops in every case.
    isVerifyingStatus.value = false

    statusResult.onSuccess { response ->
        if (response.isCompleted) {
            // Payment completed: activate the subscription, preferring the phone stored with the pending order
            NeliSubscriptionManager.activateVerifiedSubscription(
                context = context,
                type = pendingPlan,
                phoneRaw = subState.value.pendingPhone.ifBlank { phoneInput.value },
                orderId = ordId
            )
            isErrorFeedback.value = false
            statusFeedbackMessage.value = "Malipo yamethibitishwa! Sasa wewe ni Premium Member."
            // This is the only place the step advances, and it runs after activation has been
            // requested.
            checkoutStep.value = PremiumCheckoutStep.VERIFIED_SUCCESS
            
            // Re-open channel if resuming
            if (pendingChannelToResume != null) {
                // Runs last, after activation and the step change, and only when a channel was
                // saved before checkout.
                onPaymentCompletedContinueWatching()
            }
        } else {
            // Pending state or something else
            isErrorFeedback.value = true
            // Shows the raw status string from the response, for example a pending state, and asks
            // the user to enter the PIN and retry.
            statusFeedbackMessage.value = "Malipo bado hayajakamilika (${response.status}). Weka PIN kwenye simu kisha bonyeza Thibitisha Malipo."
        }
    }
    // Handled separately from onSuccess, and only one of the two blocks runs for a given result.
    statusResult.onFailure { error ->
        isErrorFeedback.value = true
        statusFeedbackMessage.value = error.message ?: "Imeshindikana kuhakiki malipo. Jaribu tena."
    }
}
