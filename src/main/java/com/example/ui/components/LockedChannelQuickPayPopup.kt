/*
 * Shows a dialog for a locked live channel. If premium membership is active, it confirms this and
 * shows the remaining time; otherwise it explains why the channel is locked. It also shows an
 * inline error when one is set. Per-channel UI state lives in `remember` slots keyed on the
 * channel id, and the subscription state comes from a flow collected from NeliSubscriptionManager.
 * When the step is VERIFY_PAYMENT and a verification message exists, the composable hands off to
 * NeliPaymentVerificationPopup instead of drawing its own dialog.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import com.example.data.PremiumSubscriptionState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.HarakaPayRepository
import com.example.data.NeliSubscriptionManager
import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.theme.NeliWarmOrange
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import com.example.ui.theme.neliWarmOrange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LockedChannelQuickPayPopup(channel: LiveChannel, entity: UserAccountEntity?, onDismiss: () -> Unit, onPaymentUnlockedChannel: (LiveChannel) -> Unit) {
    // ── All hooks BEFORE any early return ────────────────────────────────
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Collecting the manager's state flow makes this composable recompose whenever the
    // subscription state emits, and every later read goes through `.value`.
    val subscriptionState = NeliSubscriptionManager.subscriptionState.collectAsState()
    // Keying each slot on channel.id resets the step, plan, error and loading flags when a
    // different channel is passed in, so nothing from the previous channel carries over.
    // The step machine (QuickPayPopupStepContent) writes these slots through their states.
    val popupStep = remember(channel.id) { mutableStateOf(QuickPayPopupStep.SELECT_PLAN) }
    var step by popupStep
    val planState = remember(channel.id) { mutableStateOf(SubscriptionPlanType.DAILY) }
    var selectedPlan by planState
    // The saved phone number is used unless it is blank, in which case pendingPhone is used. For
    // example, phoneNumber "" with a non-blank pendingPhone starts the field with pendingPhone.
    // This runs only when the key changes, so later emissions do not overwrite the stored text.
    val phoneNumberState = remember(channel.id) {
        mutableStateOf(subscriptionState.value.phoneNumber.takeIf { it.isNotBlank() } ?: subscriptionState.value.pendingPhone)
    }
    var phoneNumberText by phoneNumberState
    val phoneNumberError = remember(channel.id) { mutableStateOf<String?>(null) }
    val paidNumberError = remember(channel.id) { mutableStateOf<String?>(null) }
    val isPaidNumberSaving = remember(channel.id) { mutableStateOf(false) }
    var inlineErrorMessage by remember(channel.id) { mutableStateOf<String?>(null) }
    var pendingReference by remember(channel.id) { mutableStateOf<String?>(null) }
    var isStkLoading by remember(channel.id) { mutableStateOf(false) }
    // Holds the normalized phone number the verify step pays from.
    val verifiedPhoneState = remember(channel.id) { mutableStateOf("") }
    var verificationMessage by verifiedPhoneState

    // Membership is checked once per channel, when the popup first opens. This snapshot goes to
    // the verification popup as memberAlreadyActive, so that popup can tell whether premium was
    // already active beforehand.
    val isPremiumAlreadyActive = remember(channel.id) {
        NeliSubscriptionManager.isPremiumMemberActive(context = context)
    }
    // ────────────────────────────────────────────────────────────────────

    // What to render: if a verification is fully active we show a different popup
    // entirely, so compute it here and return early (AFTER all hooks above).
    if (step == QuickPayPopupStep.VERIFY_PAYMENT && verificationMessage.isNotBlank()) {
        // Both callbacks are forwarded to the caller. Continue reports this channel as unlocked,
        // and dismiss closes the whole flow.
        NeliPaymentVerificationPopup(
            normalizedPhone = verificationMessage,
            selectedPlan = selectedPlan,
            currentUser = entity,
            wasAlreadyActiveBeforePopup = isPremiumAlreadyActive,
            onPaymentConfirmedReturnHome = {
                onPaymentUnlockedChannel(channel)
            },
            onCancelledByUser = {
                onDismiss()
            }
        )
        // Returning here skips the Dialog below, so only the verification popup is shown, never
        // both at once.
        return
    }

    // A back press or a tap outside the dialog calls onDismiss. The caller decides whether the
    // popup stays on screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The card fills the available width but is capped at 390dp. The test tag lets UI tests
        // find the dialog.
        Card(
            modifier = Modifier
                .widthIn(max = 390.dp)
                .fillMaxWidth()
                .testTag("locked_channel_premium_dialog"),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0E1324))
        ) {
            // Unlike the cached snapshot above, this check runs on every recomposition of the
            // card. It sets the title colour and chooses which status panel is shown, so both
            // reflect the current membership status.
            val isPremiumMemberActive = NeliSubscriptionManager.isPremiumMemberActive(context = context)
            Box(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(text = "🔒", fontSize = 46.sp, modifier = Modifier.padding(top = 10.dp))

                    // The channel name is gold while locked and NeliGreen while premium is active.
                    // Names longer than two lines are cut off.
                    Text(
                        text = channel.name,
                        color = if (isPremiumMemberActive) NeliGreen else Color(0xFFFFD700),
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 18.sp,
                        maxLines = 2
                    )

                    if (isPremiumMemberActive) {
                        Surface(
                            color = NeliGreen.copy(alpha = 0.14f),
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                modifier = Modifier.padding(13.dp),
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("👑 Neli Premium Active!", color = NeliGreen, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                                // The remaining time is computed from the latest collected state,
                                // so the text updates whenever the subscription flow emits.
                                Text(
                                    NeliSubscriptionManager.getRemainingTimeText(subscriptionState.value),
                                    color = NeliLightText,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    } else {
                        // When lockMessage is empty or only whitespace, a fallback names the
                        // package being watched and the channel that needs Premium.
                        val lockMessage = channel.lockMessage.ifBlank {
                            "You are now watching ${channel.packageName}. Upgrade to Premium to watch ${channel.name}."
                        }
                        Surface(
                            color = NeliGreen.copy(alpha = 0.12f),
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                modifier = Modifier.padding(13.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text("🔒 Premium channel locked", color = NeliGreen, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                                Text(lockMessage, color = NeliLightText, fontSize = 13.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }

                    // The plan, phone and paid-number steps; a step change animates the swap.
                    if (!isPremiumMemberActive) {
                        AnimatedContent(targetState = step, label = "quick_pay_step") { shownStep ->
                            QuickPayPopupStepContent(
                                step = shownStep,
                                lockedChannel = channel,
                                selectedPlan = planState,
                                phoneNumberError = phoneNumberError,
                                popupStep = popupStep,
                                paidNumberError = paidNumberError,
                                onDismiss = onDismiss,
                                phoneNumber = phoneNumberState,
                                verifiedPaymentPhone = verifiedPhoneState,
                                context = context,
                                isPaidNumberSaving = isPaidNumberSaving,
                                scope = coroutineScope,
                                currentUser = entity,
                                onSubscriptionSuccess = { onPaymentUnlockedChannel(channel) },
                                premiumSubscriptionState = subscriptionState,
                            )
                        }
                    }

                    // The red error panel appears only while inlineErrorMessage is non-null.
                    // Because the property is delegated, Kotlin cannot smart-cast it, which is why
                    // the text below uses `!!` right after this check.
                    if (inlineErrorMessage != null) {
                        Surface(
                            color = Color(0xFFFF4D73).copy(alpha = 0.12f),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = inlineErrorMessage!!,
                                color = Color(0xFFFF8FA3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(10.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders one step of a quick-pay popup for a locked live channel, driving a small step machine
 * whose state is held in MutableState values owned by the caller. Plan selection leads either to
 * phone entry, which checks and normalizes a Tanzanian number before moving to payment
 * verification, or to a paid-number step that checks the number and launches payForChannel in the
 * caller's coroutine scope. Each move clears the error of the step it opens, and both entry steps
 * share one phoneNumber value.
 */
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
    verifiedPaymentPhone: MutableState<String>,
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
                channel = lockedChannel,
                type = selectedPlan.value,
                onSelect = { selectedPlan.value = it },
                onProceed = {
                    phoneNumberError.value = null
                    popupStep.value = QuickPayPopupStep.ENTER_PHONE
                },
                onAlreadyPaid = {
                    paidNumberError.value = null
                    popupStep.value = QuickPayPopupStep.ENTER_PAID_NUMBER
                },
                onClose = onDismiss,
            )
        }

        QuickPayPopupStep.ENTER_PHONE -> {
            // Edits keep only digits and '+', capped at 13 characters, so "+255 712-345 678"
            // becomes "+255712345678"; clearing the error on every edit hides a message as soon as
            // the user types.
            EnterPhonePopupStepContent(
                type = selectedPlan.value,
                phone = phoneNumber.value,
                errorText = phoneNumberError.value,
                onPhoneChange = { value ->
                    setFirstText(phoneNumber, value.filter { it.isDigit() || it == '+' }.take(13))
                    phoneNumberError.value = null
                },
                onBack = {
                    phoneNumberError.value = null
                    popupStep.value = QuickPayPopupStep.SELECT_PLAN
                },
                onPay = {
                    val normalized = HarakaPayRepository.normalizeTzPhoneNumber(phoneNumber.value)
                    if (!HarakaPayRepository.isValidTzPhoneNumber(normalized)) {
                        // An invalid number keeps the popup on this step with a message, and the
                        // typed text in phoneNumber is left as entered.
                        phoneNumberError.value = "Weka namba sahihi ya Tanzania (mf. 0712345678)."
                    } else {
                        phoneNumberError.value = null
                        // The normalized form, not the typed text, is stored for the verify step,
                        // so later steps see a single format.
                        setSecondText(verifiedPaymentPhone, normalized)
                        popupStep.value = QuickPayPopupStep.VERIFY_PAYMENT
                    }
                },
                onClose = onDismiss,
            )
        }

        QuickPayPopupStep.ENTER_PAID_NUMBER -> {
            // Reuses the phone-entry filter on the shared phoneNumber. savedNumber and
            // isFreeForeverAccount are read from premiumSubscriptionState at composition. Changing
            // the paid number removes the saved payment number and empties the field but stays on
            // this step, and both back actions return to plan selection in the same way.
            EnterPaidNumberPopupStepContent(
                currentNumber = premiumSubscriptionState.value.phoneNumber,
                isSaving = premiumSubscriptionState.value.isFreeForeverAccount,
                phoneNumber = phoneNumber.value,
                errorMessage = paidNumberError.value,
                isUnlocking = isPaidNumberSaving.value,
                onPhoneChange = { value ->
                    setThirdText(phoneNumber, value.filter { it.isDigit() || it == '+' }.take(13))
                    paidNumberError.value = null
                },
                onBackClick = {
                    paidNumberError.value = null
                    popupStep.value = QuickPayPopupStep.SELECT_PLAN
                },
                onRemoveClick = {
                    NeliSubscriptionManager.removeSavedPaymentNumber(context)
                    setFourthText(phoneNumber, "")
                    paidNumberError.value = null
                    Toast.makeText(
                        context,
                        "Namba imeondolewa. Weka namba mpya iliyolipiwa.",
                        Toast.LENGTH_SHORT,
                    ).show()
                },
                onUnlockClick = {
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
                onSwitchToPlansClick = {
                    paidNumberError.value = null
                    popupStep.value = QuickPayPopupStep.SELECT_PLAN
                },
                onCloseClick = onDismiss,
            )
        }

        QuickPayPopupStep.VERIFY_PAYMENT -> {
            // The verify step draws only a 1 dp spacer in this function.
            Spacer(Modifier.height(1.dp))
        }
    }
}

/*
 * Renders the plan-selection step of a quick-pay popup for a locked channel. It shows a header
 * with a badge and close button, a lock icon, the channel name, three plan tiles, a summary of the
 * chosen plan and two action buttons. SelectPlanPopupStepContent keeps no state of its own: the
 * caller passes in the selected SubscriptionPlanType, receives changes through onSelect, and
 * recomposes with the new type. Each QuickPlanOptionTile only draws itself and reports clicks, and
 * it looks selected when its plan equals that type. Proceeding, already-paid and closing are all
 * handed to the caller's callbacks.
 */
// Plan-selection step: header badge, channel name, plan tiles and action buttons.
@Composable
private fun SelectPlanPopupStepContent(
    channel: LiveChannel,
    type: SubscriptionPlanType,
    onSelect: (SubscriptionPlanType) -> Unit,
    onProceed: () -> Unit,
    onAlreadyPaid: () -> Unit,
    onClose: () -> Unit
) {
    // The test tag lets UI tests check that this step is on screen. The 12dp spacing goes between
    // every direct child, so each added child also adds a gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quick_pay_step_select_plan"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header: VIP badge and close button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the badge pill, clip comes before background and border so both get rounded ends.
            // Padding comes last so the pill wraps the icon and text with room around them.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0x2EF59E0B))
                    .border(1.dp, Color(0x88F59E0B), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFFFBBF24)
                )
                Text(
                    text = "VIP CHANNEL",
                    color = Color(0xFFFDE68A),
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // The 48dp size matches the usual minimum touch target. Clip precedes background so
            // the translucent fill is circular. Tapping only calls onClose, and dismissing the
            // popup is up to the caller.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .testTag("locked_dialog_close_button")
            ) {
                planCloseIcon()
            }
        }

        // Lock icon
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color(0x44F59E0B), Color(0x18FF007A))))
                .border(1.2.dp, Color(0x99FBBF24), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Channel Imefungwa",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFFBBF24)
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A long channel name is cut to one line with an ellipsis, so the header keeps the
            // same height whatever the name.
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "Chagua kifurushi hapa chini ufungue channel ZOTE za VIP papo hapo",
                color = Color(0xFFCBD5E1),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.5.sp
            )
        }

        // Plan tiles
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The price and code shown on each tile are fixed strings here, while the summary text
            // and proceed button read priceFormatted from the selected type. A price change
            // therefore has to be made in both places to keep them matching. Since type holds a
            // single value, at most one of the three comparisons is true, so at most one tile
            // looks selected. weight(1f) splits the row width equally after the two 8dp gaps.
            QuickPlanOptionTile(
                type = SubscriptionPlanType.DAILY,
                code = "SIKU",
                label = "Siku 1",
                price = "1,000",
                selected = type == SubscriptionPlanType.DAILY,
                onClick = { selectDailyPlan(onSelect) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("quick_pay_plan_1000")
            )
            QuickPlanOptionTile(
                type = SubscriptionPlanType.WEEKLY,
                code = "WIKI",
                label = "Wiki 1",
                price = "3,000",
                selected = type == SubscriptionPlanType.WEEKLY,
                onClick = { selectWeeklyPlan(onSelect) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("quick_pay_plan_3000")
            )
            QuickPlanOptionTile(
                type = SubscriptionPlanType.MONTHLY,
                code = "MWEZI",
                label = "Mwezi 1",
                price = "10,000",
                selected = type == SubscriptionPlanType.MONTHLY,
                onClick = { selectMonthlyPlan(onSelect) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("quick_pay_plan_10000")
            )
        }

        // Built from the selected type's properties. For example, tapping the weekly tile calls
        // onSelect(WEEKLY). Once the caller recomposes with that type, this line and the proceed
        // button both show WEEKLY's title, priceFormatted and durationLabel.
        Text(
            text = "Umechagua: ${type.titleSwahili} \u2022 ${type.priceFormatted} (${type.durationLabel})",
            color = Color(0xFFFDE68A),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        // The gradient is painted by the modifier chain, so the container color is set to
        // transparent to let it show through. Clip precedes background so the gradient gets the
        // same 14dp corners as the button shape. Tapping only calls onProceed; moving to the next
        // step belongs to the caller.
        Button(
            onClick = onProceed,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.horizontalGradient(listOf(NeliMagenta, NeliWarmOrange)))
                .testTag("quick_pay_proceed_to_phone_button"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(
                text = "Endelea \u2022 ${type.priceFormatted}",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // Only invokes onAlreadyPaid and does nothing else. Any check of an earlier payment
        // happens in the caller.
        OutlinedButton(
            onClick = onAlreadyPaid,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("quick_pay_already_paid_button"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color(0x1600E5FF),
                contentColor = NeliGenreCyan
            ),
            border = BorderStroke(1.1.dp, Color(0x8800E5FF))
        ) {
            alreadyPaidLabel()
        }
    }
}

/**
 * Draws one clickable plan tile: a currency tag, the price, the plan code and, only when selected,
 * a check caption. All of its selection styling comes from the selected flag. It keeps no state,
 * and a tap just forwards to onClick, so the tile changes look only after the parent recomposes
 * with a new selection.
 */
@Composable
private fun QuickPlanOptionTile(
    type: SubscriptionPlanType,
    code: String,
    label: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    // The selected and unselected colors are chosen up front, so the modifiers and texts below
    // just read these values instead of repeating the condition.
    val bgColor = if (selected) Color(0x22FFD700) else Color(0x08FFFFFF)
    val borderColor = if (selected) Color(0x99FFD700) else Color(0x22FFFFFF)
    val priceTextColor = if (selected) Color(0xFFFFD700) else Color.White
    val checkL = if (selected) Color(0xFFFFE033) else Color(0x11FFFFFF)

    // The passed-in modifier goes first, which is how the row's weight and test tag reach the
    // tile. Clip follows so the background, border and click ripple all follow the 14dp rounded
    // corners. Padding is applied after clickable, so the padded area still counts as part of the
    // touch target.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .border(1.1.dp, borderColor, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 4.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The content stacks top-centered with 3dp gaps. The price grows from 12.5sp to 13.5sp
        // when selected and is never ellipsized, so a wide price on a narrow tile can draw past
        // its edge.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // TZS above price
            Text(
                text = "TZS",
                color = if (selected) Color(0xFFFFE033).copy(alpha = 0.95f) else Color(0xFFFFE033),
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp
            )

            // Bold price in orange
            Text(
                text = price,
                color = Color(0xFFFF6D00),
                fontSize = if (selected) 13.5.sp else 12.5.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Visible
            )

            // Plan code (SIKU, WIKI, MWEZI)
            Text(
                text = code,
                color = if (selected) priceTextColor else Color.White.copy(alpha = 0.75f),
                fontSize = 8.5.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Only the selected tile shows the check caption, drawn in checkL.
            if (selected) {
                Text(
                    text = "Chaguliwa ✅",
                    color = checkL,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            } else {
                // This 12dp spacer fills the slot the caption takes on the selected tile. That
                // keeps unselected tiles close to the same height, so the row does not jump when
                // the selection moves.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/*
 * Builds the phone-number step of a quick-pay popup as a single stateless composable that owns no
 * state. The caller holds the phone text and the optional error message, and gets every edit back
 * through onPhoneChange. Back, close and pay are reported only through their callbacks, so moving
 * between steps and starting the payment happen in the caller. The plan passed as type supplies
 * the title and formatted price shown in the badge, the confirmation hint and the pay button, so
 * all three always show the same price.
 */
/*
 * Phone number entry step of the quick pay popup: header row, phone input,
 * optional error text and the pay button.
 */
@Composable
private fun EnterPhonePopupStepContent(
    type: SubscriptionPlanType,
    phone: String,
    errorText: String?,
    onPhoneChange: (String) -> Unit,
    onBack: () -> Unit,
    onPay: () -> Unit,
    onClose: () -> Unit
) {
    // Each direct child is separated by a 13.dp gap, so the error text below adds one more gap
    // only while it is present. The test tag marks this step so UI tests can tell it apart from
    // other popup steps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quick_pay_step_enter_phone"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // SpaceBetween puts the back and close buttons at the edges and the plan badge in whatever
        // space is left between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background, so the fill is drawn inside the circle rather than as
            // a square behind it.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .testTag("quick_pay_phone_back_button")
            ) {
                phoneStepBackIcon()
            }

            // The badge has no width limit, so a long plan title uses up the space between the two
            // 48.dp buttons.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0x2EFF007A))
                    .border(1.dp, Color(0x88FF007A), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // maxLines = 1 keeps the badge one line high, so the header row does not grow when
                // the title and price are long.
                Text(
                    text = "${type.titleSwahili} • ${type.priceFormatted}",
                    color = Color(0xFFFFE57F),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }

            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .testTag("quick_pay_phone_close_button")
            ) {
                phoneStepCloseIcon()
            }
        }
        
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "Weka Namba ya Malipo",
                color = Color.White,
                fontSize = 17.5.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "M-Pesa • Tigo Pesa • Airtel Money • HaloPesa",
                color = neliGenreCyan,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // The value comes only from phone, so the field shows a keystroke only after the caller
        // passes the updated string back in. KeyboardType.Phone only picks the keypad, and nothing
        // here filters or normalises the text before handing it to onPhoneChange.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth().testTag("quick_pay_phone_input"),
            label = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_1553579707,
            placeholder = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda1507072716,
            leadingIcon = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_1825634301,
            singleLine = true,
            isError = errorText != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = neliMagenta,
                unfocusedBorderColor = Color(0x55FFFFFF),
                focusedTextColor = neliTextPrimary,
                unfocusedTextColor = neliTextPrimary,
                focusedLabelColor = neliGenreCyan,
                unfocusedLabelColor = neliTextSecondary,
                cursorColor = neliMagenta,
                errorBorderColor = Color(0xFFFB7185)
            )
        )

        // A non-null errorText drives both the red field border (through isError above) and this
        // message, so clearing it back to null resets both at once.
        if (errorText != null) {
            Text(
                text = errorText,
                color = Color(0xFFFB7185),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // The price shown here is the same type.priceFormatted value used on the pay button, so
        // the hint and the button cannot show different amounts.
        Text(
            text = "Utapokea ujumbe wa kuweka namba yako ya siri (PIN) kwenye simu yako kuthibitisha ${type.priceFormatted}.",
            color = neliTextSecondary,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )

        // The gradient is painted by the modifier, and the container colour is transparent so the
        // button's own fill does not cover it. Zero content padding lets the gradient reach the
        // button edges. onPay runs on every tap, whatever the field holds or whether errorText is
        // set, so the caller must check the number.
        Button(
            onClick = onPay,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.horizontalGradient(listOf(neliMagenta, neliWarmOrange)))
                .testTag("quick_pay_confirm_send_ussd_button"),
            contentPadding = PaddingValues(0.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
        ) {
            // The label repeats the plan price so the amount is visible at the moment of paying.
            PayPlanButtonContent(type)
        }
    }
}

/*
 * Draws one step of a quick-pay popup, in which the user enters a phone number to unlock paid
 * content. The screen has a header with back and close buttons, a heading, a phone field, a
 * gradient unlock button, and two buttons that show only under certain conditions. The composable
 * holds no state of its own: every value comes in as a parameter and every tap or keystroke goes
 * out through a callback, so the caller owns the typed text, the error and the busy flags.
 * errorMessage sets the field's error styling, shows the error text and reveals the
 * switch-to-plans button. currentNumber and isSaving together decide whether the remove button
 * appears.
 */
/**
 * phoneNumber is the text being edited, while currentNumber only decides whether the remove button
 * appears and what it says. The two can differ, so the user can type a new number while the remove
 * button still names the current one.
 */
@Composable
private fun EnterPaidNumberPopupStepContent(
    currentNumber: String,
    isSaving: Boolean,
    phoneNumber: String,
    errorMessage: String?,
    isUnlocking: Boolean,
    onPhoneChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onRemoveClick: () -> Unit,
    onUnlockClick: () -> Unit,
    onSwitchToPlansClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // spacedBy puts a 12.dp gap between the children that are actually composed, so a hidden error
    // text or hidden button leaves no empty gap.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("quick_pay_step_enter_paid_number"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // SpaceBetween pushes the two buttons to the edges, and because both are 48.dp wide the
        // badge between them sits at the exact horizontal center.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The circle clip comes before the background so the fill is drawn as a circle, and
            // the tag comes last so UI tests can find the button.
            IconButton(
                onClick = onBackClick,
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0x22FFFFFF))
                        .testTag("quick_pay_paid_back_button")
            ) {
                backIcon()
            }

            // The modifiers run in order: background, then border, then padding, so the padding
            // insets the text inside the outline instead of outside it.
            Box(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(Color(0x2400E5FF))
                        .border(1.dp, Color(0x8800E5FF), CircleShape)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // maxLines = 1 keeps the badge on one line, so the header row's height depends
                // only on the 48.dp buttons.
                Text(
                    text = "INGIA VIP",
                    color = NeliGenreCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }

            IconButton(
                onClick = onCloseClick,
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0x22FFFFFF))
                        .testTag("quick_pay_paid_close_button")
            ) {
                closeIcon()
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "Weka Namba Iliyolipiwa",
                color = Color.White,
                fontSize = 17.5.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Andika namba ya simu uliyolipia ili kufungua channel ZOTE za VIP au ubadilishe namba.",
                color = NeliTextSecondary,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }

        // The field always shows phoneNumber, so typing changes nothing on screen unless the
        // caller stores each onPhoneChange value and passes it back. KeyboardType.Phone only picks
        // the keyboard; it does not filter what is typed.
        OutlinedTextField(
            value = phoneNumber,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth().testTag("quick_pay_paid_phone_input"),
            singleLine = true,
            isError = errorMessage != null,
            label = { phoneLabel() },
            placeholder = { phonePlaceholder() },
            leadingIcon = { phoneLeadingIcon() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = NeliTextPrimary,
                    unfocusedTextColor = NeliTextPrimary,
                    cursorColor = NeliGenreCyan,
                    focusedBorderColor = NeliGenreCyan,
                    unfocusedBorderColor = Color(0x55FFFFFF),
                    errorBorderColor = Color(0xFFFB7185),
                    focusedLabelColor = NeliGenreCyan,
                    unfocusedLabelColor = NeliTextSecondary
                )
        )

        // A null errorMessage is the only value that means no error; any other value shows this
        // text and turns the field's border red.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Color(0xFFFB7185),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // Transparent button over a gradient background drawn by the modifier.
        Button(
            onClick = onUnlockClick,
            enabled = !isUnlocking,
            shape = RoundedCornerShape(14.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
            contentPadding = PaddingValues(0.dp),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF00B4D8),
                                Color(0xFF7C3AED)
                            )
                        )
                    )
                    .testTag("quick_pay_unlock_paid_button")
        ) {
            // The button is disabled while isUnlocking is true, so onUnlockClick cannot fire again
            // during an unlock. The same flag goes to the label so it can show the busy state.
            // Because contentPadding is zero, the label fills the whole gradient area.
            paidButtonLabel(isUnlocking = isUnlocking)
        }

        // The switch-to-plans button shows only while errorMessage is non-null, and it sits under
        // the unlock button so the unlock button stays first.
        if (errorMessage != null) {
            OutlinedButton(
                onClick = onSwitchToPlansClick,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, Color(0x99FBBF24)),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("quick_pay_paid_switch_to_plans_button")
            ) {
                switchToPlansLabel()
            }
        }

        // A blank currentNumber, such as an empty or all-space string, hides this button. A
        // non-blank number also hides it while isSaving is true, so the button disappears during a
        // save and returns once the caller clears the flag.
        if (currentNumber.isNotBlank() && !isSaving) {
            OutlinedButton(
                onClick = onRemoveClick,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, Color(0xAAFB7185)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFDA4AF), containerColor = Color(0x18FB7185)),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("quick_pay_remove_current_number_button")
            ) {
                // The label receives the current number, so the button names the number that
                // onRemoveClick acts on.
                removeButtonLabel(currentNumber = currentNumber)
            }
        }
    }
}

// The popup's own accent colours: the premium green and the light body text on the dark card.
private val NeliGreen = Color(0xFF22C55E)
private val NeliLightText = Color(0xFFE2E8F0)

// Slot contents of the plan and phone steps, drawn from the popup's shared singleton lambdas.
@Composable
private fun planCloseIcon() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda122599250()

@Composable
private fun RowScope.alreadyPaidLabel() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_271890749(this)

@Composable
private fun phoneStepBackIcon() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda1533729132()

@Composable
private fun phoneStepCloseIcon() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_66501149()

// Slot contents of the paid-number step, drawn from the popup's shared singleton lambdas.
@Composable
private fun backIcon() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda511781124()

@Composable
private fun closeIcon() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda728345133()

@Composable
private fun phoneLabel() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_322133621()

@Composable
private fun phonePlaceholder() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda1689607004()

@Composable
private fun phoneLeadingIcon() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_958688243()

@Composable
private fun RowScope.switchToPlansLabel() = ComposableSingletonsLockedChannelQuickPayPopupKt.lambda_1415895903(this)

// Unlock button label: a spinner while the paid number is being checked.
@Composable
private fun RowScope.paidButtonLabel(isUnlocking: Boolean) {
    if (isUnlocking) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Fungua VIP", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun RowScope.removeButtonLabel(currentNumber: String) {
    Text("Ondoa namba $currentNumber", fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

// Checks the paid number against the subscription records (checkQuickPaySubscription) and reports
// the unlock with the new expiry; a number with no active record leaves its message in paidNumberError.
private suspend fun payForChannel(
    paidNumberValue: String,
    context: Context,
    currentUser: UserAccountEntity?,
    onSubscriptionSuccess: (Long) -> Unit,
    lockedChannel: LiveChannel,
    isPaidNumberSaving: MutableState<Boolean>,
    paidNumberError: MutableState<String?>,
) {
    val lookupError = mutableStateOf("")
    checkQuickPaySubscription(
        paidNumberValue, context, currentUser, lockedChannel, isPaidNumberSaving,
        { onSubscriptionSuccess(NeliSubscriptionManager.subscriptionState.value.expiresAtMs) },
        lookupError
    )
    if (lookupError.value.isNotEmpty()) paidNumberError.value = lookupError.value
}
