/*
 * The premium page. In "Lipia Vifurushi" mode the user picks a plan, enters a Tanzanian number
 * and gets a USSD push (requestUssdPayment); the pending order is then confirmed with "Thibitisha
 * Malipo" (PremiumVerifyOrderStatus) or the push sent again. In "Nimeshalipa" mode a number that
 * already paid restores VIP (PremiumSupabaseLookup, checkSupabaseSubscription for the saved number).
 * Premium comes only from a verified, unexpired subscription; an active one can be extended.
 * A confirmed order resumes the locked channel that sent the user here. A guest who paid is asked
 * to log in or sign up (or go to the Account tab) so the subscription follows the account.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.HarakaPayRepository
import com.example.data.NeliSubscriptionManager
import com.example.data.PaymentService
import com.example.data.SubscriptionPlanType
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.ui.theme.NeliBackground
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import kotlinx.coroutines.launch

@Composable
fun NeliNewPremiumScreen(
    currentUser: UserAccountEntity?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    pendingChannelToResume: LiveChannel? = null,
    onPaymentCompletedContinueWatching: () -> Unit = {},
    onOpenAccountTab: () -> Unit = {},
    onLogin: (email: String, password: String) -> Unit = { _, _ -> },
    onSignUp: (name: String, email: String, password: String) -> Unit = { _, _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val paymentService = remember { PaymentService() }
    val subState = NeliSubscriptionManager.subscriptionState.collectAsState()
    val activeMode = remember { mutableStateOf(PremiumPageMode.LIPIA_VIFURUSHI) }
    val checkoutStep = remember {
        mutableStateOf(if (subState.value.isPending) PremiumCheckoutStep.WAITING_VERIFICATION else PremiumCheckoutStep.CHOOSE_PLAN)
    }
    val selectedPlan = remember { mutableStateOf(SubscriptionPlanType.WEEKLY) }
    val phoneInput = remember { mutableStateOf(subState.value.phoneNumber.ifBlank { subState.value.pendingPhone }) }
    val isSubmittingPayment = remember { mutableStateOf(false) }
    val isVerifyingStatus = remember { mutableStateOf(false) }
    val isErrorFeedback = remember { mutableStateOf(false) }
    val statusFeedbackMessage = remember { mutableStateOf("") }
    val isCheckingNishalipa = remember { mutableStateOf(false) }
    val nishalipaIsSuccess = remember { mutableStateOf(false) }
    val nishalipaResultMessage = remember { mutableStateOf("") }
    val statusSuccessMessage = remember { mutableStateOf<String?>(null) }
    val statusErrorMessage = remember { mutableStateOf<String?>(null) }
    val accountName = remember { mutableStateOf("") }
    val accountEmail = remember { mutableStateOf("") }
    val accountPassword = remember { mutableStateOf("") }
    val isActive = subState.value.isActiveNow()
    val pendingPlan = SubscriptionPlanType.entries.firstOrNull { it.id == subState.value.pendingPlanId }

    // Sends the USSD push for the chosen plan to the typed number, refusing a non-Tanzanian number.
    val sendUssdPush: () -> Unit = {
        val normalized = HarakaPayRepository.normalizeTzPhoneNumber(phoneInput.value)
        if (!HarakaPayRepository.isValidTzPhoneNumber(normalized)) {
            isErrorFeedback.value = true
            statusFeedbackMessage.value = "Weka namba sahihi ya Tanzania (mf. 0712345678)."
        } else {
            isSubmittingPayment.value = true
            scope.launch {
                requestUssdPayment(paymentService, normalized, selectedPlan.value, isSubmittingPayment, context,
                    isErrorFeedback, statusFeedbackMessage, checkoutStep)
            }
        }
    }

    LazyColumn(
        modifier = modifier.background(NeliBackground).testTag("premium_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsNeliNewPremiumScreenKt.lambda397350727)
                Text("Neli Premium VIP", color = neliTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
        }
        if (isActive) {
            item {
                AccountCard {
                    Text("👑 Premium Active", color = Color(0xFF22C55E), fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("premium_active"))
                    Text(NeliSubscriptionManager.getRemainingTimeText(subState.value), color = neliTextSecondary, fontSize = 13.sp)
                    // Adding days starts a new purchase; the manager stacks it after the current expiry.
                    OutlinedButton(
                        onClick = { checkoutStep.value = PremiumCheckoutStep.ENTER_PHONE },
                        content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1453194314
                    )
                }
            }
        }
        // A guest's paid VIP is linked to the account they log in to or open.
        if (isActive && subState.value.requiresPostPaymentAuth) {
            item {
                AccountCard {
                    Text("Ingia au jisajili ili VIP yako ifuate akaunti yako.", color = neliTextPrimary, fontSize = 13.sp)
                    OutlinedTextField(accountName.value, { accountName.value = it }, label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda2063945150,
                        singleLine = true, modifier = Modifier.fillMaxWidth().testTag("premium_account_name"))
                    OutlinedTextField(accountEmail.value, { accountEmail.value = it }, label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda208390073,
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth().testTag("premium_account_email"))
                    OutlinedTextField(accountPassword.value, { accountPassword.value = it }, label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda714938722,
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth().testTag("premium_account_password"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onLogin(accountEmail.value.trim(), accountPassword.value) }, modifier = Modifier.testTag("premium_account_login"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus910075201)
                        Button(onClick = { onSignUp(accountName.value.trim(), accountEmail.value.trim(), accountPassword.value) },
                            modifier = Modifier.testTag("premium_account_sign_up"), content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1259308504)
                    }
                    TextButton(onClick = onOpenAccountTab, modifier = Modifier.testTag("premium_open_account_tab"),
                        content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1627945562)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = activeMode.value == PremiumPageMode.LIPIA_VIFURUSHI, onClick = { activeMode.value = PremiumPageMode.LIPIA_VIFURUSHI },
                    label = { Row(content = ComposableSingletonsNeliNewPremiumScreenKt.lambdaMinus462076845) },
                    modifier = Modifier.testTag("premium_mode_pay"))
                FilterChip(selected = activeMode.value == PremiumPageMode.NIMESHALIPA_INGIA, onClick = { activeMode.value = PremiumPageMode.NIMESHALIPA_INGIA },
                    label = { Text("Nimeshalipa") }, modifier = Modifier.testTag("premium_mode_paid"))
            }
        }
        if (activeMode.value == PremiumPageMode.LIPIA_VIFURUSHI) {
            if (checkoutStep.value == PremiumCheckoutStep.WAITING_VERIFICATION) {
                item {
                    AccountCard {
                        Text("Inasubiri malipo (${pendingPlan?.titleSwahili.orEmpty()})", color = neliGenreCyan,
                            fontWeight = FontWeight.Bold, modifier = Modifier.testTag("premium_pending"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = {
                                    isVerifyingStatus.value = true
                                    scope.launch {
                                        PremiumVerifyOrderStatus(paymentService, subState.value.pendingOrderId, isVerifyingStatus, context,
                                            pendingPlan ?: selectedPlan.value, pendingChannelToResume, onPaymentCompletedContinueWatching, subState, phoneInput,
                                            isErrorFeedback, statusFeedbackMessage, checkoutStep)
                                    }
                                },
                                enabled = !isVerifyingStatus.value,
                                modifier = Modifier.testTag("premium_verify_button"),
                                content = ComposableSingletonsNeliPremiumAndAdminScreens.lambda75624613
                            )
                            OutlinedButton(onClick = sendUssdPush, enabled = !isSubmittingPayment.value, modifier = Modifier.testTag("premium_resend_button")) {
                                Text("Omba USSD Upya")
                            }
                        }
                        // Gives up the pending order and goes back to the plans.
                        TextButton(
                            onClick = {
                                NeliSubscriptionManager.clearPendingOrder(context)
                                checkoutStep.value = PremiumCheckoutStep.CHOOSE_PLAN
                            },
                            modifier = Modifier.testTag("premium_cancel_pending"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambda628555590
                        )
                    }
                }
            } else if (checkoutStep.value == PremiumCheckoutStep.VERIFIED_SUCCESS) {
                item { Text("✔ VIP imefunguliwa", color = Color(0xFF22C55E), fontWeight = FontWeight.Black, modifier = Modifier.testTag("premium_verified")) }
                item { OutlinedButton(onClick = onBack, content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1412495925) }
            } else if (!isActive || checkoutStep.value == PremiumCheckoutStep.ENTER_PHONE) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SubscriptionPlanType.entries.forEach { plan ->
                            FilterChip(
                                selected = selectedPlan.value == plan,
                                onClick = { selectedPlan.value = plan },
                                label = { Text("${plan.titleSwahili}\n${plan.priceFormatted}", fontSize = 12.sp) },
                                modifier = Modifier.testTag("premium_plan_${plan.id.lowercase()}")
                            )
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = phoneInput.value,
                        onValueChange = { value -> phoneInput.value = value.filter { it.isDigit() || it == '+' }.take(13) },
                        label = ComposableSingletonsNeliNewPremiumScreenKt.lambda849706135,
                        placeholder = ComposableSingletonsNeliNewPremiumScreenKt.lambdaMinus16815690,
                        leadingIcon = ComposableSingletonsNeliNewPremiumScreenKt.lambdaMinus883337515,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("premium_phone_input")
                    )
                }
                item {
                    Button(onClick = sendUssdPush, enabled = !isSubmittingPayment.value, modifier = Modifier.fillMaxWidth().testTag("premium_pay_button")) {
                        Text("Lipia ${selectedPlan.value.priceFormatted}", fontWeight = FontWeight.Black)
                    }
                }
                if (!isActive) {
                    // A free user can leave for the free channels instead.
                    item {
                        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().testTag("premium_watch_free"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus189361342)
                    }
                }
            }
            if (statusFeedbackMessage.value.isNotBlank()) {
                item {
                    Text(statusFeedbackMessage.value, color = if (isErrorFeedback.value) Color(0xFFFB7185) else neliGenreCyan,
                        fontSize = 13.sp, modifier = Modifier.testTag("premium_status_message"))
                }
            }
        } else {
            val savedNumber = subState.value.phoneNumber
            if (savedNumber.isNotBlank()) {
                item {
                    AccountCard {
                        Text("Namba iliyohifadhiwa: $savedNumber", color = neliTextPrimary, fontSize = 13.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                isCheckingNishalipa.value = true
                                scope.launch {
                                    checkSupabaseSubscription(savedNumber, context, currentUser, onBack, isCheckingNishalipa,
                                        statusSuccessMessage, statusErrorMessage, activeMode)
                                }
                            }) { Text("Ingia na namba hii") }
                            OutlinedButton(onClick = { NeliSubscriptionManager.removeSavedPaymentNumber(context) },
                                content = ComposableSingletonsNeliNewPremiumScreenKt.lambdaMinus147384210)
                        }
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = phoneInput.value,
                    onValueChange = { value -> phoneInput.value = value.filter { it.isDigit() || it == '+' }.take(13) },
                    label = ComposableSingletonsNeliNewPremiumScreenKt.lambda1456942880,
                    placeholder = ComposableSingletonsNeliNewPremiumScreenKt.lambda414701567,
                    leadingIcon = ComposableSingletonsNeliNewPremiumScreenKt.lambdaMinus627539746,
                    trailingIcon = { IconButton(onClick = { phoneInput.value = "" }, content = ComposableSingletonsNeliPremiumAndAdminScreens.lambda1529887674) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("premium_paid_phone_input")
                )
            }
            item {
                Button(
                    onClick = {
                        val normalized = HarakaPayRepository.normalizeTzPhoneNumber(phoneInput.value)
                        isCheckingNishalipa.value = true
                        scope.launch {
                            PremiumSupabaseLookup(normalized, isCheckingNishalipa, context, nishalipaIsSuccess, nishalipaResultMessage)
                        }
                    },
                    enabled = !isCheckingNishalipa.value,
                    modifier = Modifier.fillMaxWidth().testTag("premium_restore_button")
                ) { Text("Nishalipa Tayari") }
            }
            val message = statusErrorMessage.value ?: nishalipaResultMessage.value
            if (message.isNotBlank()) {
                item {
                    Text(message, color = if (nishalipaIsSuccess.value) Color(0xFF22C55E) else Color(0xFFFB7185), fontSize = 13.sp,
                        modifier = Modifier.testTag("premium_restore_message"))
                }
            }
        }
    }
}
