/*
 * Shows a dialog for a locked live channel. If premium membership is active, it confirms this and
 * shows the remaining time; otherwise it explains why the channel is locked. It also shows an
 * inline error when one is set. Per-channel UI state lives in `remember` slots keyed on the
 * channel id, and the subscription state comes from a flow collected from NeliSubscriptionManager.
 * When the step is VERIFY_PAYMENT and a verification message exists, the composable hands off to
 * NeliPaymentVerificationPopup instead of drawing its own dialog.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.NeliSubscriptionManager
import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel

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
    var step by remember(channel.id) { mutableStateOf(QuickPayPopupStep.SELECT_PLAN) }
    var selectedPlan by remember(channel.id) { mutableStateOf(SubscriptionPlanType.DAILY) }
    // The saved phone number is used unless it is blank, in which case pendingPhone is used. For
    // example, phoneNumber "" with a non-blank pendingPhone starts the field with pendingPhone.
    // This runs only when the key changes, so later emissions do not overwrite the stored text.
    var phoneNumberText by remember(channel.id) {
        mutableStateOf(subscriptionState.value.phoneNumber.takeIf { it.isNotBlank() } ?: subscriptionState.value.pendingPhone)
    }
    var inlineErrorMessage by remember(channel.id) { mutableStateOf<String?>(null) }
    var pendingReference by remember(channel.id) { mutableStateOf<String?>(null) }
    var isStkLoading by remember(channel.id) { mutableStateOf(false) }
    var verificationMessage by remember(channel.id) { mutableStateOf("") }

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
            message = verificationMessage,
            planType = selectedPlan,
            entity = entity,
            memberAlreadyActive = isPremiumAlreadyActive,
            onContinue = {
                onPaymentUnlockedChannel(channel)
            },
            onDismiss = {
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
                .fillMaxWidth()
                .widthIn(max = 390.dp)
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
