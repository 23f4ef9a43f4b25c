/*
 * Sends a USSD push payment request for the chosen plan and turns the result into checkout UI
 * state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.NeliSubscriptionManager
import com.example.data.PaymentService
import com.example.data.SubscriptionPlanType

internal suspend fun requestUssdPayment(
    paymentService: PaymentService,
    cleanPhone: String,
    selectedPlan: SubscriptionPlanType,
    isSubmittingPayment: MutableState<Boolean>,
    context: Context,
    isErrorFeedback: MutableState<Boolean>,
    statusFeedbackMessage: MutableState<String>,
    checkoutStep: MutableState<PremiumCheckoutStep>
) {
    // The plan supplies both the charged amountTzs and the Swahili title used in the description.
    val result = paymentService.initiateUssdPushPayment(
        phoneNumber = cleanPhone,
        amount = selectedPlan.amountTzs,
        description = "Nelitv Premium (${selectedPlan.titleSwahili})"
    )
    // The submitting flag is cleared as soon as the service returns, before either outcome is
    // handled.
    isSubmittingPayment.value = false

    // On success, the returned order id is saved as pending together with the plan and phone
    // before the step moves to WAITING_VERIFICATION.
    result.onSuccess { collectResp ->
        NeliSubscriptionManager.savePendingOrder(context, selectedPlan, cleanPhone, collectResp.orderId)
        isErrorFeedback.value = false
        statusFeedbackMessage.value =
            "Ombi la malipo limetumwa kwenye simu $cleanPhone! Weka PIN kwenye simu yako."
        checkoutStep.value = PremiumCheckoutStep.WAITING_VERIFICATION
    }

    // On failure the checkout step stays unchanged, and the error's message is shown, with a fixed
    // fallback when it is null.
    result.onFailure { error ->
        isErrorFeedback.value = true
        statusFeedbackMessage.value = error.message ?: "Imeshindwa kutuma USSD push. Jaribu tena."
    }
}
