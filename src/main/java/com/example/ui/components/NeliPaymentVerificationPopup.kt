/*
 * Shows a modal payment popup that sends a USSD payment prompt to a phone, then confirms the
 * payment by polling HarakaPay and Supabase until one of them reports it paid. The composable
 * keeps its state in remembered Compose values. Several LaunchedEffect blocks and the button
 * handlers react to those values: the first USSD push, a resend countdown, a polling loop and the
 * success animation. Every path to success goes through one activation routine. That routine
 * stores the entitlement locally, links the signed-in account, syncs to Supabase and only then
 * switches to the tick stage. The tick stage waits briefly, shows a toast and calls the
 * return-home callback.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.HarakaPayRepository
import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager
import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of seconds the resend button stays disabled after a successful USSD push. The countdown
 * LaunchedEffect lowers it by one each second, but only while waiting for a PIN.
 */
const val NELI_USSD_RESEND_COOLDOWN_SEC = 30

@Composable
fun NeliPaymentVerificationPopup(
    normalizedPhone: String,
    selectedPlan: SubscriptionPlanType,
    currentUser: UserAccountEntity?,
    wasAlreadyActiveBeforePopup: Boolean,
    onPaymentConfirmedReturnHome: () -> Unit,
    onCancelledByUser: () -> Unit
) {
    // Activity context used for the subscription manager calls and the final toast.
    val context = LocalContext.current
    // Scope tied to this composition, used by the button handlers that launch suspend work. Its
    // coroutines are cancelled when the popup leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Drives which title, icon and controls are shown, and is a key of the polling, countdown and
    // success effects. It starts as SENDING_USSD because a push begins as soon as the popup
    // appears.
    val stageState = remember { mutableStateOf(PaymentPopupStage.SENDING_USSD) }
    var stage by stageState
    // Order ids from successful USSD pushes, newest first, with no duplicates. Index 0 is the only
    // order whose failure status produces a warning.
    val trackedOrderIdsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var trackedOrderIds by trackedOrderIdsState
    // Counts successful pushes only, so the info note can tell the first prompt apart from later
    // ones.
    val ussdAttemptCountState = remember { mutableIntStateOf(0) }
    var ussdAttemptCount by ussdAttemptCountState
    // While this is above zero the resend button is disabled and shows the remaining seconds. It
    // is set to zero whenever a failure should let the user resend at once.
    val ussdResendCooldownSecState = remember { mutableIntStateOf(0) }
    var ussdResendCooldownSec by ussdResendCooldownSecState
    // Single-flight guard: it blocks a second push and disables both buttons while a collect
    // request is pending.
    val isUssdRequestInFlightState = remember { mutableStateOf(false) }
    var isUssdRequestInFlight by isUssdRequestInFlightState
    // Set once by the activation routine and never cleared. It stops the polling loop, further
    // pushes and repeat activations.
    val hasConfirmedPaymentState = remember { mutableStateOf(false) }
    var hasConfirmedPayment by hasConfirmedPaymentState
    // True while a manual refresh check runs; it switches the refresh button to its progress
    // content.
    val isManualRefreshingState = remember { mutableStateOf(false) }
    var isManualRefreshing by isManualRefreshingState
    // Captured once, when the popup is first composed. It anchors the window used to decide
    // whether an active Supabase subscription was activated during this session.
    val sessionStartedAtMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Status text shown under the icon; each stage of sending and confirming replaces it.
    val popupInfoNoteState = remember { mutableStateOf("Inatuma ujumbe wa malipo (USSD) kwenye $normalizedPhone...") }
    var popupInfoNote by popupInfoNoteState
    // Optional error text shown in the red box. Null hides the box, so most new actions reset it
    // to null first.
    val popupWarningNoteState = remember { mutableStateOf<String?>(null) }
    var popupWarningNote by popupWarningNoteState

    // Scale of the success tick. It starts small so the spring animation can grow it to full size.
    val tickScale = remember { Animatable(0.2f) }

    // Keyed on Unit, so it sends the first prompt once when the popup enters composition.
    LaunchedEffect(Unit) {
        sendUssdPushOnce(
            normalizedPhone, selectedPlan, isUssdRequestInFlightState, hasConfirmedPaymentState, popupWarningNoteState,
            trackedOrderIdsState, popupInfoNoteState, sessionStartedAtMs, wasAlreadyActiveBeforePopup, context, currentUser,
            isManualRefreshingState, stageState, ussdAttemptCountState, ussdResendCooldownSecState
        )
    }

    // Keyed on the countdown itself: each decrement changes the key and relaunches the effect,
    // which chains one-second steps until zero. For example, 30 reaches 0 after about 30 seconds,
    // and it pauses whenever the stage leaves WAITING_FOR_PIN.
    LaunchedEffect(ussdResendCooldownSec, stage) {
        // Keeps counting only in the waiting stage; in any other stage the remaining value stays
        // as it is.
        if (ussdResendCooldownSec > 0 && stage == PaymentPopupStage.WAITING_FOR_PIN) {
            delay(1_000)
            ussdResendCooldownSec = (ussdResendCooldownSec - 1).coerceAtLeast(0)
        }
    }

    // Restarts whenever the stage or the tracked order list changes, so every new order id starts
    // a fresh poll budget that covers all tracked orders.
    LaunchedEffect(stage, trackedOrderIds) {
        // Polling needs at least one order and the waiting stage.
        if (stage != PaymentPopupStage.WAITING_FOR_PIN || trackedOrderIds.isEmpty()) return@LaunchedEffect
        var pollCount = 0
        // At most 60 polls 3.5 seconds apart, so about 210 seconds per order list before automatic
        // checking stops and only manual refresh is left.
        while (pollCount < 60 && stage == PaymentPopupStage.WAITING_FOR_PIN && !hasConfirmedPayment) {
            delay(3_500)
            pollCount++
            if (hasConfirmedPayment || stage != PaymentPopupStage.WAITING_FOR_PIN) break

            // Each poll checks a fresh copy of the tracked ids, read at call time.
            when (val dualCheck = verifyAcrossHarakaPayAndSupabase(sessionStartedAtMs, wasAlreadyActiveBeforePopup, normalizedPhone, trackedOrderIds)) {
                is DualPaymentCheckResult.VerifiedPaid -> {
                    activateConfirmedPaymentAndShowTick(
                        context, selectedPlan, normalizedPhone, currentUser, hasConfirmedPaymentState, isManualRefreshingState,
                        isUssdRequestInFlightState, popupWarningNoteState, stageState, dualCheck
                    )
                    break
                }
                is DualPaymentCheckResult.NotYetPaid -> {
                    // A failed newest order does not end polling; it resets the cooldown so the
                    // user can resend right away, and shows the status label.
                    if (dualCheck.latestOrderFailed) {
                        ussdResendCooldownSec = 0
                        // Uses a fixed fallback label when HarakaPay gave no status text.
                        val lastFailed = dualCheck.failedStatusLabel.ifBlank { "imesitishwa" }
                        popupWarningNote = "Ombi la USSD halikukamilika ($lastFailed). " +
                            "Bonyeza 'Omba USSD Upya' kupata ujumbe mwingine wa kuweka PIN."
                    }
                }
            }
        }
    }

    // Runs once per switch into the success stage: it animates the tick, holds it on screen, then
    // shows a toast and leaves through the callback.
    LaunchedEffect(stage) {
        if (stage == PaymentPopupStage.SUCCESS_TICK) {
            // Resets the scale before animating, so the tick always grows from its small starting
            // size.
            tickScale.snapTo(0.2f)
            tickScale.animateTo(
                targetValue = 1f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f)
            )
            // Lets the user see the finished tick before the popup is replaced.
            delay(1_250)
            Toast.makeText(context, "Karibu Active Member! Kifurushi chako kimefunguliwa.", Toast.LENGTH_SHORT).show()
            onPaymentConfirmedReturnHome()
        }
    }

    // The user cannot dismiss the dialog with back or an outside tap; the X button is the only way
    // out. With the platform default width turned off, the Box padding and the 420 dp maximum
    // below set the width.
    Dialog(
        onDismissRequest = { /* Modal: user must pay, cancel, or use the X close button */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Centres the card and keeps a 20 dp margin from the screen edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card's border gradient switches to other colours in the success stage; all
            // content goes inside with 12 dp spacing.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xFF131936), Color(0xFF0A0E22))
                        )
                    )
                    .border(
                        width = 1.4.dp,
                        brush = Brush.horizontalGradient(
                            if (stage == PaymentPopupStage.SUCCESS_TICK) {
                                listOf(Color(0xFF34D399), Color(0xFF00E5FF))
                            } else {
                                listOf(neliMagenta, neliGenreCyan)
                            }
                        ),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .padding(18.dp)
                    .testTag("payment_verification_popup"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header row: the title and plan summary on the left, and the close button on the
                // right until success.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The when expression has no else branch, so it must cover every stage;
                        // adding a stage forces a title for it.
                        Text(
                            text = when (stage) {
                                PaymentPopupStage.SUCCESS_TICK -> "Malipo Yamefanikiwa!"
                                PaymentPopupStage.SENDING_USSD -> "Inatuma USSD..."
                                PaymentPopupStage.USSD_SEND_FAILED -> "Tatizo la Kutuma USSD"
                                PaymentPopupStage.WAITING_FOR_PIN -> "Thibitisha Malipo (PIN)"
                            },
                            color = if (stage == PaymentPopupStage.SUCCESS_TICK) Color(0xFF34D399) else Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "${selectedPlan.titleSwahili} • ${selectedPlan.priceFormatted} • $normalizedPhone",
                            color = Color(0xFFFFE57F),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The close button is hidden on success, so the popup cannot be closed while
                    // the timed return home is pending.
                    if (stage != PaymentPopupStage.SUCCESS_TICK) {
                        // Clears the locally saved pending order before telling the parent the
                        // user cancelled.
                        IconButton(
                            onClick = {
                                NeliSubscriptionManager.clearPendingOrder(context)
                                onCancelledByUser()
                            },
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color(0x24FFFFFF))
                                .testTag("payment_popup_close_button"),
                            content = `ComposableSingletons$NeliPaymentVerificationPopup`.`lambda$723967992`
                        )
                    }
                }

                // The success layout replaces every control, leaving only the animated tick and
                // the confirmation text.
                if (stage == PaymentPopupStage.SUCCESS_TICK) {
                    // The scale reads the animation value, so this node recomposes each frame
                    // while the spring runs.
                    Box(
                        modifier = Modifier
                            .size(92.dp)
                            .scale(tickScale.value)
                            .clip(CircleShape)
                            .background(Color(0x2910B981))
                            .border(2.dp, Color(0xFF34D399), CircleShape)
                            .testTag("payment_popup_success_tick"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "Malipo Yamethibitishwa",
                            modifier = Modifier.size(62.dp),
                            tint = Color(0xFF34D399)
                        )
                    }
                    Text(
                        text = "Hongera! Umekuwa Active Member",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "Kifurushi chako cha ${selectedPlan.priceFormatted} " +
                            "kimefunguliwa na kuhifadhiwa. Inarudi ukurasa wa mwanzo...",
                        color = Color(0xFFA7F3D0),
                        fontSize = 12.5.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                } else {
                    // Status icon: an error icon when sending failed, otherwise a spinner with a
                    // phone icon layered on top.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(Color(0x2400E5FF))
                            .border(1.4.dp, Color(0x6600E5FF), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only the failed-send stage shows the static error icon; sending and
                        // waiting both show the spinner.
                        if (stage == PaymentPopupStage.USSD_SEND_FAILED) {
                            Icon(
                                imageVector = Icons.Default.ErrorOutline,
                                contentDescription = "Hitilafu",
                                modifier = Modifier.size(38.dp),
                                tint = Color(0xFFFB7185)
                            )
                        } else {
                            // No progress value is passed, so the indicator spins without end
                            // while work is pending.
                            CircularProgressIndicator(
                                modifier = Modifier.size(56.dp),
                                color = neliGenreCyan,
                                strokeWidth = 3.2.dp,
                                trackColor = Color(0x33FFFFFF)
                            )
                            Icon(
                                imageVector = Icons.Default.PhoneAndroid,
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                                tint = Color.White
                            )
                        }
                    }

                    Text(
                        text = popupInfoNote,
                        color = neliTextPrimary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        textAlign = TextAlign.Center
                    )

                    // The auto-close hint appears only while a prompt is out and polling can
                    // confirm it.
                    if (stage == PaymentPopupStage.WAITING_FOR_PIN) {
                        Text(
                            text = "Baada ya kuweka PIN, popup hii itajifunga yenyewe na kuonyesha tiki ya kijani.",
                            color = neliGenreCyan,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }

                    // The warning box is composed only when a warning exists; setting the note to
                    // null removes it.
                    popupWarningNote?.let { warning ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0x24FB7185))
                                .border(1.dp, Color(0x88FB7185), RoundedCornerShape(12.dp))
                                .padding(10.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ErrorOutline,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFFFB7185)
                            )
                            Text(
                                text = warning,
                                modifier = Modifier.weight(1f),
                                color = Color(0xFFFECDD3),
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                        }
                    }

                    // Refresh is disabled while a check or push is running and during the first
                    // send, when no order exists yet.
                    val canManualRefresh = !isManualRefreshing &&
                        !isUssdRequestInFlight &&
                        stage != PaymentPopupStage.SENDING_USSD

                    // Runs one immediate check outside the polling schedule. The handler repeats
                    // the guards and also checks the confirmed flag, because state can change
                    // before the button's enabled value recomposes.
                    Button(
                        onClick = {
                            if (isManualRefreshing || isUssdRequestInFlight || hasConfirmedPayment) return@Button
                            isManualRefreshing = true
                            popupWarningNote = null
                            coroutineScope.launch {
                                // Checks whatever orders are tracked; with none, only the Supabase
                                // subscription check can succeed.
                                recheckPaymentAndReport(
                                    trackedOrderIdsState, sessionStartedAtMs, wasAlreadyActiveBeforePopup, normalizedPhone, isManualRefreshingState,
                                    context, selectedPlan, currentUser, hasConfirmedPaymentState, isUssdRequestInFlightState, popupWarningNoteState,
                                    stageState, ussdResendCooldownSecState
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                Brush.horizontalGradient(listOf(Color(0xFF059669), Color(0xFF00B4D8)))
                            )
                            .testTag("payment_popup_refresh_button"),
                        enabled = canManualRefresh,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Button content shows a spinner and a checking label while the manual
                        // check runs, and the refresh label otherwise.
                        if (isManualRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Inakagua Malipo...", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                        } else {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.White
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Nimelipa • Refresh",
                                color = Color.White,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }

                    // Resend is allowed only when nothing is pending and the cooldown is over. It
                    // does not depend on the stage, so it is also the way out of the failed-send
                    // stage.
                    val canResendUssd = !isUssdRequestInFlight &&
                        !isManualRefreshing &&
                        ussdResendCooldownSec == 0
                    // The handler checks the same flags again to drop taps that arrive before a
                    // recomposition; the push itself has its own guard as well.
                    OutlinedButton(
                        onClick = {
                            if (!canResendUssd) return@OutlinedButton
                            coroutineScope.launch {
                                sendSingleFlightUssdPush(
                                    normalizedPhone, selectedPlan, isUssdRequestInFlightState, hasConfirmedPaymentState, popupWarningNoteState,
                                    trackedOrderIdsState, popupInfoNoteState, sessionStartedAtMs, wasAlreadyActiveBeforePopup, context, currentUser,
                                    isManualRefreshingState, stageState, ussdAttemptCountState, ussdResendCooldownSecState, isRetry = true
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("payment_popup_resend_ussd_button"),
                        enabled = canResendUssd,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(
                            Icons.Default.Sms,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (canResendUssd) Color(0xFFFFD54F) else neliTextSecondary
                        )
                        Spacer(Modifier.width(8.dp))
                        // The label shows, in order of priority, a sending state, the remaining
                        // seconds of the countdown, or the plain label.
                        val resendLabel = when {
                            isUssdRequestInFlight -> "Inatuma USSD Upya..."
                            ussdResendCooldownSec > 0 -> "Omba USSD Upya (${ussdResendCooldownSec}s)"
                            else -> "Omba USSD Upya"
                        }
                        Text(
                            resendLabel,
                            color = if (canResendUssd) Color(0xFFFFD54F) else neliTextSecondary,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }

                    // Reminds the user that the X button closes the popup without a payment.
                    Text(
                        text = "Ukighairi kulipa, bonyeza X juu kufunga — akaunti yako haitabadilika.",
                        color = neliTextSecondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

// Runs three checks in parallel and ranks them: a paid HarakaPay order first, then a paid
// order recorded in Supabase, then an active Supabase subscription. Because coroutineScope
// waits for all of its children, the result is returned only after all three checks finish.
// With an empty snapshot the HarakaPay loop does nothing, so only the subscription check can
// report success.
internal suspend fun verifyAcrossHarakaPayAndSupabase(
    sessionStartedAtMs: MutableLongState,
    wasAlreadyActiveBeforePopup: Boolean,
    normalizedPhone: String,
    orderIdsSnapshot: List<String>
): DualPaymentCheckResult = coroutineScope {
    // Returns a triple: the paid order id ("" when HarakaPay answered with none paid, null when it
    // never answered), whether the newest order failed, and that failure's status label.
    val harakaDeferred = async { checkHarakaPayStatuses(orderIdsSnapshot) }
    // Asks Supabase whether any of the tracked order ids is recorded as paid, and yields the
    // matching id on success.
    val supabaseOrderDeferred = async { querySupabaseCompletedPayment(orderIdsSnapshot) }
    // Fetches the latest subscription for this phone, for cases where the payment was recorded
    // without a matching order id.
    val supabaseSubDeferred = async {
        NeliSupabaseSyncManager.querySubscriptionByPhone(normalizedPhone)
    }

    // HarakaPay is checked first, so a direct HarakaPay confirmation takes priority over
    // Supabase data.
    val harakaResult = harakaDeferred.await()
    val harakaPaidOrderId = harakaResult.first
    // A blank id is treated like null, so only a real order id counts as proof of payment.
    if (!harakaPaidOrderId.isNullOrBlank()) {
        return@coroutineScope DualPaymentCheckResult.VerifiedPaid(harakaPaidOrderId)
    }

    // The Supabase order lookup is used only when HarakaPay had no paid order.
    val supabaseOrderResult = supabaseOrderDeferred.await()
    val supabaseOrderMatch = supabaseOrderResult.getOrNull()
    if (!supabaseOrderMatch.isNullOrBlank()) {
        return@coroutineScope DualPaymentCheckResult.VerifiedPaid(supabaseOrderMatch)
    }

    // Last resort: an active Supabase subscription for this phone.
    val supabaseSubResult = supabaseSubDeferred.await()
    val supabaseRecord = supabaseSubResult.getOrNull()
    // Example with the popup opened at sessionStartedAtMs = 1_000_000: an activation at
    // 950_000 counts as new (it is at least 940_000), while one at 930_000 does not.
    if (supabaseRecord != null && supabaseRecord.isActive) {
        // Accept activations from up to one minute before this popup session started.
        val isNewlyActivatedDuringSession = supabaseRecord.activatedAtMs >= sessionStartedAtMs.longValue - 60_000L
        // If the user had no active plan before the popup opened, any active record is
        // accepted. If they were already active, only an activation inside the window counts,
        // so an older plan cannot pass as the new payment.
        if (!wasAlreadyActiveBeforePopup || isNewlyActivatedDuringSession) {
            // Uses the newest tracked order id. If there is none, it builds an id from the
            // activation time, for example "SB-950000", so later syncs always get a non-blank
            // order id.
            val verifiedIds = orderIdsSnapshot.firstOrNull().orEmpty()
                .ifBlank { "SB-${supabaseRecord.activatedAtMs}" }
            // The record is passed along so that activation can copy its entitlement dates
            // instead of working out new ones.
            return@coroutineScope DualPaymentCheckResult.VerifiedPaid(verifiedIds, supabaseRecord)
        }
    }

    // True when orders were tracked but no HarakaPay status check answered.
    val noHarakaMatch = harakaResult.first == null && orderIdsSnapshot.isNotEmpty()
    // True only when both Supabase calls failed, not merely when they found nothing.
    val supabaseUnavailable = supabaseOrderResult.isFailure && supabaseSubResult.isFailure
    // The third argument is true only when HarakaPay had orders to check but never answered, and
    // Supabase could not be reached at all.
    DualPaymentCheckResult.NotYetPaid(
        harakaResult.second,
        harakaResult.third,
        noHarakaMatch && supabaseUnavailable
    )
}

// Shared finish for polling, manual refresh and the pre-resend check. The flag is checked and
// set before the first suspension, so a second caller arriving after that returns at once and
// the activation runs only once. The busy flags are cleared here because callers return right
// after this call without clearing them.
internal suspend fun activateConfirmedPaymentAndShowTick(
    context: Context,
    selectedPlan: SubscriptionPlanType,
    normalizedPhone: String,
    currentUser: UserAccountEntity?,
    hasConfirmedPayment: MutableState<Boolean>,
    isManualRefreshing: MutableState<Boolean>,
    isUssdRequestInFlight: MutableState<Boolean>,
    popupWarningNote: MutableState<String?>,
    stage: MutableState<PaymentPopupStage>,
    outcome: DualPaymentCheckResult.VerifiedPaid
) {
    // Guards against activating, linking and syncing a second time.
    if (hasConfirmedPayment.value) return
    hasConfirmedPayment.value = true
    isManualRefreshing.value = false
    isUssdRequestInFlight.value = false
    popupWarningNote.value = null

    // Only the Supabase subscription path provides a record; HarakaPay and Supabase order
    // matches leave it null.
    val activationRecord = outcome.supabaseRecord
    // An active Supabase record supplies its own activation data. Otherwise the selected plan,
    // phone and verified order id start a new local entitlement. Either way the returned dates
    // feed the sync below.
    val entitlements = if (activationRecord != null && activationRecord.isActive) {
        NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(
            context = context,
            supabaseRecord = activationRecord
        )
    } else {
        NeliSubscriptionManager.activateVerifiedSubscription(
            context = context,
            type = selectedPlan,
            phoneRaw = normalizedPhone,
            orderId = outcome.verifiedOrderId
        )
    }
    // Links the subscription only for a signed-in user with a non-blank email. Guests still
    // get the entitlement but no account link.
    currentUser?.let { user ->
        if (!user.email.isNullOrBlank()) {
            NeliSubscriptionManager.linkUserAccountToSubscription(
                context = context,
                userId = user.uid,
                email = user.email,
                realName = user.realName
            )
        }
    }

    // Pushes the subscription and payment to Supabase using the entitlement's own dates, so
    // the remote record matches what was stored on the device.
    NeliSupabaseSyncManager.syncSubscriptionAndPaymentNow(
        msisdn = normalizedPhone,
        planType = selectedPlan.id,
        amountTzs = selectedPlan.amountTzs,
        orderId = outcome.verifiedOrderId,
        activatedAtMs = entitlements.activatedAtMs,
        expiresAtMs = entitlements.expiresAtMs,
        userEmail = currentUser?.email.orEmpty(),
        firebaseUid = currentUser?.uid.orEmpty(),
        transactionRef = "HPAY-${outcome.verifiedOrderId}"
    )

    // Set last, so the tick and the return home happen only after activation, linking and the
    // sync call have all completed.
    stage.value = PaymentPopupStage.SUCCESS_TICK
}

// Asks HarakaPay to send a USSD prompt, with at most one request pending at a time. On a retry
// with tracked orders it first checks whether an earlier prompt was already paid, so a paid
// user is activated instead of being charged again.
internal suspend fun sendSingleFlightUssdPush(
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
    ussdResendCooldownSec: MutableIntState,
    isRetry: Boolean
) {
    // Does nothing while a push is pending or after payment is confirmed. This covers fast
    // double taps, which can arrive before the button's enabled state recomposes.
    if (isUssdRequestInFlight.value || hasConfirmedPayment.value) return
    isUssdRequestInFlight.value = true
    popupWarningNote.value = null

    // A retry with nothing tracked skips the pre-check because there is no order to look up.
    if (isRetry && trackedOrderIds.value.isNotEmpty()) {
        popupInfoNote.value = "Inahakiki ombi lililopita kabla ya kutuma USSD mpya..."
        val dualCheck = verifyAcrossHarakaPayAndSupabase(sessionStartedAtMs, wasAlreadyActiveBeforePopup, normalizedPhone, trackedOrderIds.value)
        if (dualCheck is DualPaymentCheckResult.VerifiedPaid) {
            activateConfirmedPaymentAndShowTick(
                context, selectedPlan, normalizedPhone, currentUser, hasConfirmedPayment, isManualRefreshing,
                isUssdRequestInFlight, popupWarningNote, stage, dualCheck
            )
            return
        }
    }

    if (hasConfirmedPayment.value) {
        isUssdRequestInFlight.value = false
        return
    }

    // Only the first push moves the UI to the sending stage. A retry leaves the stage
    // unchanged, so an active polling loop keeps running during the resend.
    if (!isRetry) {
        stage.value = PaymentPopupStage.SENDING_USSD
        popupInfoNote.value = "Inatuma ujumbe wa malipo (USSD) kwenye $normalizedPhone..."
    } else {
        popupInfoNote.value = "Inatuma ombi jipya la USSD kwenye $normalizedPhone..."
    }

    // A suspending network call; the in-flight flag set above keeps both buttons disabled
    // until it returns.
    val collectResult = HarakaPayRepository.collectPayment(
        phoneNumber = normalizedPhone,
        amountTzs = selectedPlan.amountTzs,
        planTitle = "Nelitv ${selectedPlan.titleSwahili} VIP"
    )

    // Cleared before the result is handled, so the buttons become usable again on success and
    // on failure alike.
    isUssdRequestInFlight.value = false
    if (hasConfirmedPayment.value) return

    // A successful push starts tracking its order and opens the waiting stage, which also
    // restarts the polling effect.
    collectResult.onSuccess { ussdResponse ->
        ussdAttemptCount.intValue += 1
        // Prepending keeps the newest order at index 0. For example, [A] followed by a new
        // order B becomes [B, A], and distinct() stops an id returned twice from being checked
        // twice.
        trackedOrderIds.value = (listOf(ussdResponse.orderId) + trackedOrderIds.value).distinct()
        // Saves the order locally as pending; the close button clears it again.
        NeliSubscriptionManager.savePendingOrder(
            context = context,
            type = selectedPlan,
            phoneRaw = normalizedPhone,
            orderId = ussdResponse.orderId
        )
        // Starts the 30-second countdown before another prompt can be requested.
        ussdResendCooldownSec.intValue = NELI_USSD_RESEND_COOLDOWN_SEC
        stage.value = PaymentPopupStage.WAITING_FOR_PIN
        popupWarningNote.value = null
        // The first prompt and later prompts get different wording; later ones include the
        // attempt number, for example "Ombi #2".
        popupInfoNote.value = if (ussdAttemptCount.intValue <= 1) {
            "Ujumbe wa USSD umetumwa kwenye $normalizedPhone. " +
                "Weka namba yako ya siri (PIN) kuthibitisha ${selectedPlan.priceFormatted}."
        } else {
            "Ujumbe mpya wa USSD (Ombi #${ussdAttemptCount.intValue}) umetumwa kwenye $normalizedPhone. " +
                "Weka PIN yako kuthibitisha ${selectedPlan.priceFormatted}."
        }
    }.onFailure { error ->
        ussdResendCooldownSec.intValue = 0
        // Stays in the waiting stage if earlier orders exist, because any of them can still be
        // paid and polling keeps checking them. The failure stage is shown only when nothing
        // has ever been sent.
        stage.value = if (trackedOrderIds.value.isEmpty()) {
            PaymentPopupStage.USSD_SEND_FAILED
        } else {
            PaymentPopupStage.WAITING_FOR_PIN
        }
        // Shows the error's own message when it has one and falls back to a fixed hint when it
        // is null or blank.
        popupWarningNote.value = error.message?.takeIf { it.isNotBlank() }
            ?: "Imeshindikana kutuma USSD. Angalia mtandao kisha bonyeza 'Omba USSD Upya'."
    }
}
