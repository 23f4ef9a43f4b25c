/*
 * Owns the premium subscription state of the app. A package becomes active only from a payment
 * that was verified (HarakaPay or a Supabase record) and stays active until its expiry; the state
 * is kept in shared preferences (flat, and per account email), in the local database by device,
 * and published as a StateFlow; a verified package is also saved to Firebase and pulled back from
 * it at start-up and on an account switch. Pending USSD orders, the saved paying number and the remaining-time
 * text live here too. The persist and side-effect halves of each member are the task files of this
 * package (ActivateVerifiedSubscription*.kt, LinkUserAccountSubscription.kt, ...).
 */
package com.example.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.example.data.local.DeviceSubscriptionEntity
import com.example.data.local.NeliMediaDao
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object NeliSubscriptionManager {
    private const val PREFS_NAME = "neli_premium_subscription"
    private const val ACCOUNT_PREFS_NAME = "neli_account_subscriptions"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val _subscriptionState = MutableStateFlow(PremiumSubscriptionState())
    val subscriptionState: StateFlow<PremiumSubscriptionState> = _subscriptionState.asStateFlow()

    /** Loads the saved state, then lines it up with the signed-in account (SyncSubscriptionOnInit.kt). */
    suspend fun initialize(context: Context) {
        _subscriptionState.value = prefs(context).readState("")
        syncSubscriptionOnInit(context, prefs(context))
    }

    /** Shows the package of the account now signed in; empty uid, email and name mean signed out. */
    suspend fun switchActiveAccount(context: Context, uid: String, email: String, realName: String) {
        val cleanEmail = email.trim().lowercase()
        val current = _subscriptionState.value
        // A guest's package bought just now moves to the account that signs in after paying.
        if (cleanEmail.isNotBlank() && current.requiresPostPaymentAuth && current.isActiveNow()) {
            linkUserAccountToSubscription(context, uid, cleanEmail, realName)
            return
        }
        val accountState = if (cleanEmail.isBlank()) {
            PremiumSubscriptionState(deviceIpAddress = current.deviceIpAddress, deviceId = current.deviceId)
        } else {
            accountPrefs(context).readState("$cleanEmail:")
                .copy(linkedUserUid = uid, linkedUserEmail = cleanEmail, linkedUserName = realName)
        }
        publish(context, accountState)
        switchActiveAccountTask(context, cleanEmail, accountState)
        switchActiveAccountSyncTask(context, uid, cleanEmail)
    }

    suspend fun activateVerifiedSubscription(
        context: Context,
        type: SubscriptionPlanType,
        phoneRaw: String,
        orderId: String
    ): PremiumSubscriptionState {
        val current = _subscriptionState.value
        // An order already counted is not counted again, so checking it twice adds no days.
        if (current.isVerified && current.orderId == orderId) return current
        val now = System.currentTimeMillis()
        // Days bought while a package still runs are added after its end.
        val startMs = if (current.isActiveNow()) current.expiresAtMs else now
        val newState = current.copy(
            isVerified = true,
            planId = type.id,
            planTitle = type.titleSwahili,
            amountTzs = type.amountTzs,
            phoneNumber = HarakaPayRepository.normalizeTzPhoneNumber(phoneRaw),
            orderId = orderId,
            deviceIpAddress = resolveDeviceIpAddress(context),
            deviceId = resolveDeviceIdentityId(context),
            activatedAtMs = now,
            expiresAtMs = startMs + type.durationMs,
            isPending = false,
            pendingPhone = "",
            pendingOrderId = "",
            pendingPlanId = "",
            // A guest who paid is asked to sign in so the package follows the account.
            requiresPostPaymentAuth = current.linkedUserEmail.isBlank()
        )
        publish(context, newState)
        NeliFirebaseSyncManager.saveUserSubscriptionToFirebase(newState)
        prefs(context).edit().putBoolean("number_manually_removed", false).apply()
        com.example.data.activateVerifiedSubscription(context, newState)
        val record = HarakaPayTransactionRecord(orderId, newState.phoneNumber, type.amountTzs, type.id, now)
        val appCtx = context.applicationContext
        scope.launch { runCatching { pushHarakaPayTransactionAndRefresh(record, appCtx) } }
        return newState
    }

    suspend fun activateVerifiedSubscriptionFromSupabase(
        context: Context,
        supabaseRecord: NeliSupabaseSyncManager.SupabaseSubscriptionRecord
    ): PremiumSubscriptionState {
        val plan = SubscriptionPlanType.entries.firstOrNull { it.id == supabaseRecord.planType }
        val newState = _subscriptionState.value.copy(
            // The record's own dates decide; an expired record activates nothing.
            isVerified = supabaseRecord.isActive,
            planId = supabaseRecord.planType,
            planTitle = plan?.titleSwahili ?: supabaseRecord.planType,
            amountTzs = supabaseRecord.amountPaid.toInt(),
            phoneNumber = supabaseRecord.msisdn,
            orderId = supabaseRecord.orderId,
            deviceIpAddress = resolveDeviceIpAddress(context),
            deviceId = resolveDeviceIdentityId(context),
            activatedAtMs = supabaseRecord.activatedAtMs,
            expiresAtMs = supabaseRecord.expiresAtMs,
            isPending = false,
            pendingPhone = "",
            pendingOrderId = "",
            pendingPlanId = ""
        )
        publish(context, newState)
        com.example.data.activateVerifiedSubscriptionFromSupabase(context, newState)
        return newState
    }

    suspend fun linkUserAccountToSubscription(context: Context, userId: String, email: String, realName: String) {
        val cleanEmail = email.trim().lowercase()
        val updated = _subscriptionState.value.copy(
            linkedUserUid = userId,
            linkedUserEmail = cleanEmail,
            linkedUserName = realName,
            requiresPostPaymentAuth = false
        )
        publish(context, updated)
        if (cleanEmail.isNotBlank()) saveAccountSubscriptionToPrefs(context, cleanEmail, updated)
        // The cloud copy now carries the account, so the package comes back on its other devices.
        if (updated.isVerified) NeliFirebaseSyncManager.saveUserSubscriptionToFirebase(updated)
        linkUserAccountSubscription(context, updated, cleanEmail, prefs(context))
    }

    fun savePendingOrder(context: Context, type: SubscriptionPlanType, phoneRaw: String, orderId: String) {
        publish(context, _subscriptionState.value.copy(
            isPending = true,
            pendingPhone = HarakaPayRepository.normalizeTzPhoneNumber(phoneRaw),
            pendingOrderId = orderId,
            pendingPlanId = type.id
        ))
    }

    fun clearPendingOrder(context: Context) {
        publish(context, _subscriptionState.value.copy(isPending = false, pendingPhone = "", pendingOrderId = "", pendingPlanId = ""))
    }

    /** Ends the package once its expiry has passed: channels lock again and ads come back. */
    fun expireSubscriptionIfNeeded(context: Context) {
        val current = _subscriptionState.value
        if (!current.isVerified || current.expiresAtMs > System.currentTimeMillis()) return
        val expiredState = current.copy(isVerified = false)
        publish(context, expiredState)
        if (current.linkedUserEmail.isNotBlank()) saveAccountSubscriptionToPrefs(context, current.linkedUserEmail, expiredState)
        val appCtx = context.applicationContext
        scope.launch { checkPremiumMemberActive(appCtx, expiredState) }
    }

    fun isPremiumMemberActive(context: Context): Boolean {
        expireSubscriptionIfNeeded(context)
        return _subscriptionState.value.isActiveNow()
    }

    fun getRemainingTimeText(state: PremiumSubscriptionState): String {
        val remaining = state.expiresAtMs - System.currentTimeMillis()
        if (!state.isVerified || remaining <= 0L) return "Kifurushi chako kimeisha"
        val left = CountdownBreakdown(
            days = remaining / 86_400_000L,
            hours = remaining / 3_600_000L % 24,
            minutes = remaining / 60_000L % 60,
            seconds = remaining / 1_000L % 60,
            totalRemainingMillis = remaining
        )
        return when {
            left.days > 0 -> "Zimebaki siku ${left.days}, saa ${left.hours} na dakika ${left.minutes}"
            left.hours > 0 -> "Zimebaki saa ${left.hours} na dakika ${left.minutes}"
            else -> "Zimebaki dakika ${left.minutes} na sekunde ${left.seconds}"
        }
    }

    fun isNumberManuallyRemoved(context: Context): Boolean = prefs(context).getBoolean("number_manually_removed", false)

    fun removeSavedPaymentNumber(context: Context) {
        val clearedState = _subscriptionState.value.copy(phoneNumber = "", pendingPhone = "")
        publish(context, clearedState)
        // Keeps the number from coming back through the automatic restore by phone.
        prefs(context).edit().putBoolean("number_manually_removed", true).apply()
        val appCtx = context.applicationContext
        scope.launch { removeSavedPaymentNumberTask(appCtx, clearedState) }
    }

    fun restoreSubscriptionFromCloud(context: Context, state: PremiumSubscriptionState) {
        publish(context, state)
        val appCtx = context.applicationContext
        scope.launch { restoreSubscriptionFromCloudTask(appCtx, state) }
    }

    fun saveAccountSubscriptionToPrefs(context: Context, email: String, state: PremiumSubscriptionState) {
        accountPrefs(context).edit().putState("${email.trim().lowercase()}:", state).apply()
    }

    suspend fun saveRealSubscriptionDataByDeviceIp(dao: NeliMediaDao, state: PremiumSubscriptionState) {
        dao.upsertDeviceSubscription(
            DeviceSubscriptionEntity(
                deviceIpAddress = state.deviceIpAddress,
                deviceId = state.deviceId,
                isVerified = state.isVerified,
                planId = state.planId,
                planTitle = state.planTitle,
                amountTzs = state.amountTzs,
                phoneNumber = state.phoneNumber,
                orderId = state.orderId,
                activatedAtMs = state.activatedAtMs,
                expiresAtMs = state.expiresAtMs,
                linkedUserUid = state.linkedUserUid,
                linkedUserEmail = state.linkedUserEmail,
                linkedUserName = state.linkedUserName
            )
        )
    }

    /** The device's first IPv4 address that is not loopback, or 0.0.0.0 without a network. */
    @Suppress("UNUSED_PARAMETER")
    fun resolveDeviceIpAddress(context: Context): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull() ?: "0.0.0.0"

    @SuppressLint("HardwareIds")
    fun resolveDeviceIdentityId(context: Context): String {
        val androidId = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
        if (!androidId.isNullOrBlank()) return androidId
        // Without an ANDROID_ID the device keeps one random id of its own.
        val prefs = prefs(context)
        return prefs.getString("device_identity_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_identity_id", it).apply()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun accountPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE)

    private fun publish(context: Context, state: PremiumSubscriptionState) {
        _subscriptionState.value = state
        prefs(context).edit().putState("", state).apply()
    }

    // The flat keys are the ones LinkUserAccountSubscription.kt writes; per account they carry the
    // email as a prefix.
    private fun SharedPreferences.Editor.putState(prefix: String, s: PremiumSubscriptionState): SharedPreferences.Editor =
        putBoolean(prefix + "is_verified", s.isVerified)
            .putString(prefix + "plan_id", s.planId)
            .putString(prefix + "plan_title", s.planTitle)
            .putInt(prefix + "amount_tzs", s.amountTzs)
            .putString(prefix + "phone_number", s.phoneNumber)
            .putString(prefix + "order_id", s.orderId)
            .putString(prefix + "device_ip_address", s.deviceIpAddress)
            .putString(prefix + "device_id", s.deviceId)
            .putLong(prefix + "activated_at_ms", s.activatedAtMs)
            .putLong(prefix + "expires_at_ms", s.expiresAtMs)
            .putString(prefix + "linked_user_uid", s.linkedUserUid)
            .putString(prefix + "linked_user_email", s.linkedUserEmail)
            .putString(prefix + "linked_user_name", s.linkedUserName)
            .putBoolean(prefix + "is_pending", s.isPending)
            .putString(prefix + "pending_phone", s.pendingPhone)
            .putString(prefix + "pending_order_id", s.pendingOrderId)
            .putString(prefix + "pending_plan_id", s.pendingPlanId)
            .putBoolean(prefix + "is_free_forever_account", s.isFreeForeverAccount)
            .putBoolean(prefix + "requires_post_payment_auth", s.requiresPostPaymentAuth)

    private fun SharedPreferences.readState(prefix: String) = PremiumSubscriptionState(
        isVerified = getBoolean(prefix + "is_verified", false),
        planId = getString(prefix + "plan_id", "").orEmpty(),
        planTitle = getString(prefix + "plan_title", "").orEmpty(),
        amountTzs = getInt(prefix + "amount_tzs", 0),
        phoneNumber = getString(prefix + "phone_number", "").orEmpty(),
        orderId = getString(prefix + "order_id", "").orEmpty(),
        deviceIpAddress = getString(prefix + "device_ip_address", "").orEmpty(),
        deviceId = getString(prefix + "device_id", "").orEmpty(),
        activatedAtMs = getLong(prefix + "activated_at_ms", 0L),
        expiresAtMs = getLong(prefix + "expires_at_ms", 0L),
        linkedUserUid = getString(prefix + "linked_user_uid", "").orEmpty(),
        linkedUserEmail = getString(prefix + "linked_user_email", "").orEmpty(),
        linkedUserName = getString(prefix + "linked_user_name", "").orEmpty(),
        isPending = getBoolean(prefix + "is_pending", false),
        pendingPhone = getString(prefix + "pending_phone", "").orEmpty(),
        pendingOrderId = getString(prefix + "pending_order_id", "").orEmpty(),
        pendingPlanId = getString(prefix + "pending_plan_id", "").orEmpty(),
        isFreeForeverAccount = getBoolean(prefix + "is_free_forever_account", false),
        requiresPostPaymentAuth = getBoolean(prefix + "requires_post_payment_auth", false)
    )
}
