/*
 * Renders one step of a quick-pay popup for a locked live channel, driving a small step machine
 * whose state is held in MutableState values owned by the caller. Plan selection leads either to
 * phone entry, which checks and normalizes a Tanzanian number before moving to payment
 * verification, or to a paid-number step that checks the number and launches payForChannel in the
 * caller's coroutine scope. Each move clears the error of the step it opens, and both entry steps
 * share one phoneNumber value.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.HarakaPayRepository
import com.example.data.NeliSubscriptionManager
import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Draws the popup content for the current quick-pay step and wires each step's actions to the popup state.
@Composable
private fun AnimatedContentScope.QuickPayPopupStepContent(
    step: QuickPayPopupStep,
    lockedChannel: LiveChannel,
    selectedPlan: MutableState<SubscriptionPlanType>,
    phoneNumberError: MutableState<String?>,
    popupStep: MutableState<QuickPayPopupStep>,
    paidNumberError: MutableState<String?>,
    onDismiss: () -> Unit,
    phoneNumber: MutableState<String>,
    verifiedPaymentPhone: MutableState<String?>,
    context: Context,
    isPaidNumberSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    currentUser: UserAccountEntity?,
    onSubscriptionSuccess: (Long) -> Unit,
    premiumSubscriptionState: State<PremiumSubscriptionState>,
) {
    // Branches only on the step passed in; the callbacks write popupStep, and the shown content
    // changes once the caller passes the new value back as step.
    when (step) {
        QuickPayPopupStep.SELECT_PLAN -> {
            // Continue and prepay each clear the error of the step they open, so a message left
            // from an earlier visit is not shown again.
            SelectPlanPopupStepContent(
                lockedChannel = lockedChannel,
                selectedPlan = selectedPlan.value,
                onPlanSelected = { selectedPlan.value = it },
                onContinueWithSelectedPlan = {
                    phoneNumberError.value = null
                    popupStep.value = QuickPayPopupStep.ENTER_PHONE
                },
                onPrepayThreeMonths = {
                    paidNumberError.value = null
                    popupStep.value = QuickPayPopupStep.ENTER_PAID_NUMBER
                },
                onDismiss = onDismiss,
            )
        }

        QuickPayPopupStep.ENTER_PHONE -> {
            // Edits keep only digits and '+', capped at 13 characters, so "+255 712-345 678"
            // becomes "+255712345678"; clearing the error on every edit hides a message as soon as
            // the user types.
            EnterPhonePopupStepContent(
                selectedPlan = selectedPlan.value,
                phoneNumber = phoneNumber.value,
                phoneNumberError = phoneNumberError.value,
                onPhoneNumberChanged = { value ->
                    phoneNumber.value = value.filter { it.isDigit() || it == '+' }.take(13)
                    phoneNumberError.value = null
                },
                onBackFromPhoneEntry = {
                    phoneNumberError.value = null
                    popupStep.value = QuickPayPopupStep.SELECT_PLAN
                },
                onContinueToPaymentVerification = {
                    val normalized = HarakaPayRepository.normalizeTzPhoneNumber(phoneNumber.value)
                    if (!HarakaPayRepository.isValidTzPhoneNumber(normalized)) {
                        // An invalid number keeps the popup on this step with a message, and the
                        // typed text in phoneNumber is left as entered.
                        phoneNumberError.value = "Weka namba sahihi ya Tanzania (mf. 0712345678)."
                    } else {
                        phoneNumberError.value = null
                        // The normalized form, not the typed text, is stored for the verify step,
                        // so later steps see a single format.
                        verifiedPaymentPhone.value = normalized
                        popupStep.value = QuickPayPopupStep.VERIFY_PAYMENT
                    }
                },
                onDismiss = onDismiss,
            )
        }

        QuickPayPopupStep.ENTER_PAID_NUMBER -> {
            // Reuses the phone-entry filter on the shared phoneNumber. savedNumber and
            // isFreeForeverAccount are read from premiumSubscriptionState at composition. Changing
            // the paid number removes the saved payment number and empties the field but stays on
            // this step, and both back actions return to plan selection in the same way.
            EnterPaidNumberPopupStepContent(
                savedNumber = premiumSubscriptionState.value.phoneNumber,
                isFreeForeverAccount = premiumSubscriptionState.value.isFreeForeverAccount,
                phoneNumber = phoneNumber.value,
                paidNumberError = paidNumberError.value,
                isPaidNumberSaving = isPaidNumberSaving.value,
                onPhoneNumberChanged = { value ->
                    phoneNumber.value = value.filter { it.isDigit() || it == '+' }.take(13)
                    paidNumberError.value = null
                },
                onBackToPlanSelection = {
                    paidNumberError.value = null
                    popupStep.value = QuickPayPopupStep.SELECT_PLAN
                },
                onChangePaidNumber = {
                    NeliSubscriptionManager.removeSavedPaymentNumber(context)
                    phoneNumber.value = ""
                    paidNumberError.value = null
                    Toast.makeText(
                        context,
                        "Namba imeondolewa. Weka namba mpya iliyolipiwa.",
                        Toast.LENGTH_SHORT,
                    ).show()
                },
                onConfirmPaidNumber = {
                    val normalized = HarakaPayRepository.normalizeTzPhoneNumber(phoneNumber.value)
                    if (!HarakaPayRepository.isValidTzPhoneNumber(normalized)) {
                        // Same normalize-then-check rule as phone entry, with a message about the
                        // number that was paid with.
                        paidNumberError.value = "Weka namba sahihi ya simu uliyolipia (mf. 0712345678)."
                    } else {
                        paidNumberError.value = null
                        // The saving flag is raised before the coroutine starts, and payForChannel
                        // receives both it and paidNumberError along with onSubscriptionSuccess to
                        // report its outcome.
                        isPaidNumberSaving.value = true
                        // Runs in the caller's scope, so the work is bound to that scope's
                        // lifetime rather than to this step's composition.
                        scope.launch {
                            payForChannel(
                                paidNumberValue = normalized,
                                context = context,
                                currentUser = currentUser,
                                onSubscriptionSuccess = onSubscriptionSuccess,
                                lockedChannel = lockedChannel,
                                isPaidNumberSaving = isPaidNumberSaving,
                                paidNumberError = paidNumberError,
                            )
                        }
                    }
                },
                onBackFromPaidNumber = {
                    paidNumberError.value = null
                    popupStep.value = QuickPayPopupStep.SELECT_PLAN
                },
                onDismiss = onDismiss,
            )
        }

        QuickPayPopupStep.VERIFY_PAYMENT -> {
            // The verify step draws only a 1 dp spacer in this function.
            Spacer(Modifier.height(1.dp))
        }
    }
}
