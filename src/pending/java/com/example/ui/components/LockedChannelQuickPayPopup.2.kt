/*
 * Renders a quick-pay popup card: a gradient box with a rounded amber border that animates between
 * an amount step, a confirmation-code step and a PIN step. Every value is held in MutableState
 * objects passed in by the caller, so the amount, code, PIN and error text outlive step changes
 * and recomposition, and all steps share them. The step stored in stepState drives
 * AnimatedContent. Each step's callbacks write those shared holders and move stepState forward or
 * back.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the card body inside a column. The caller owns every state holder, so it can read or
 * reset the flow from outside this function.
 */
@Composable
private fun ColumnScope.QuickPayCardContent(
    channel: LiveChannel,
    entity: UserAccountEntity?,
    scope: CoroutineScope,
    balanceState: MutableState<Double?>,
    isProcessingState: MutableState<Boolean>,
    selectedMethodState: MutableState<Int>,
    pinState: MutableState<String>,
    codeState: MutableState<String>,
    errorTextState: MutableState<String?>,
    uiState: State<SbpUiState>,
    stepState: MutableState<QuickPayPopupStep>,
    localContext: Context,
    onPaidReplaceMinutes: (Int?) -> Unit,
    onDismiss: () -> Unit
) {
            // Border, then padding, so the 18dp by 16dp inset keeps the step content inside the
            // stroke.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF1C1335),
                                Color(0xFF0D1120)
                            )
                        )
                    )
                    .border(
                        width = 1.4.dp,
                        color = Color(0xCCF59E0B),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Reading stepState here makes the box recompose when the step changes and hands
                // the new value to AnimatedContent as its target.
                val currentStep = stepState.value
                // Forward uses the step enum's ordinal order. With a width of 400px, an advancing
                // step enters 100px from the right over 220ms while the old one leaves 100px to
                // the left over 180ms.
                AnimatedContent(
                    targetState = currentStep,
                    // Slides forward when advancing to a later step, backward when returning.
                    transitionSpec = {
                        if (targetState.ordinal > initialState.ordinal) {
                            (slideInHorizontally(animationSpec = tween(220)) { width -> width / 4 } +
                                    fadeIn(animationSpec = tween(220))) togetherWith
                                    (slideOutHorizontally(animationSpec = tween(180)) { width -> -width / 4 } +
                                            fadeOut(animationSpec = tween(180)))
                        } else {
                            (slideInHorizontally(animationSpec = tween(220)) { width -> -width / 4 } +
                                    fadeIn(animationSpec = tween(220))) togetherWith
                                    (slideOutHorizontally(animationSpec = tween(180)) { width -> width / 4 } +
                                            fadeOut(animationSpec = tween(180)))
                        }
                    },
                    label = "quick_pay_popup_step_transition"
                ) { step ->
                    var errorText by errorTextState
                    // These delegates write straight into the caller's holders, so a value set in
                    // one step is what the next step reads. During a transition the outgoing
                    // content keeps its own step, not the new stepState value.
                    var code by codeState
                    var pinCode by pinState
                    val isProcessing by isProcessingState

                    // The code is cleared before moving on, so returning from the amount step
                    // always starts with an empty code field.
                    val submitAmount: () -> Unit = {
                        errorText = null
                        code = ""
                        stepState.value = QuickPayPopupStep.CONFIRM_CODE
                    }

                    // Shared by the code and PIN steps.
                    fun performConfirmation(value: String) {
                        // Guards against a second submit while a request is running and against
                        // empty input. Without it, auto-submit and the confirm button could both
                        // fire.
                        if (isProcessing || value.isEmpty()) return
                        errorText = null
                    }

                    Box(modifier = Modifier.fillMaxWidth()) {
                        when (step) {
        // The amount typed here is stored in balanceState, and any edit clears the error.
        QuickPayPopupStep.AMOUNT -> QuickPayAmountStep(
            initialAmountRub = balanceState.value,
            error = errorText,
            onAmountChange = { balanceState.value = it; errorText = null },
            onContinue = submitAmount
        )
        // Typing the fifth character submits on its own. Back returns to the amount step but keeps
        // the typed code until the amount is submitted again.
        QuickPayPopupStep.CONFIRM_CODE -> QuickPayConfirmStep(
            code = code,
            isProcessing = isProcessing,
            error = errorText,
            onCodeChange = { code = it; if (it.length == 5) performConfirmation(it) },
            onConfirm = { performConfirmation(code) },
            onBack = { errorText = null; stepState.value = QuickPayPopupStep.AMOUNT },
            onClose = onDismiss
        )
        // Input is cut to digits and at most four characters. For example, "12a345" becomes
        // "1234", which then submits at once.
        QuickPayPopupStep.CONFIRM_PIN -> QuickPayPinConfirmStep(
            pin = pinCode,
            isProcessing = isProcessing,
            error = errorText,
            onPinChange = { pin ->
                pinCode = pin
                    .filter { it.isDigit() }
                    .take(4)
                if (errorText != null) errorText = null
                if (pinCode.length == 4 && !isProcessing) {
                    // The isProcessing check skips auto-submit while a confirmation is in flight.
                    // Forgot-PIN clears the PIN and returns to the code step, while Back clears it
                    // and returns to the amount step.
                    performConfirmation(pinCode)
                }
            },
            onConfirm = { performConfirmation(pinCode) },
            onForgotPin = {
                errorText = null
                pinCode = ""
                stepState.value = QuickPayPopupStep.CONFIRM_CODE
            },
            onBack = { errorText = null; pinCode = ""; stepState.value = QuickPayPopupStep.AMOUNT },
            onClose = onDismiss
        )
                        }
                    }
                }
            }
        }
