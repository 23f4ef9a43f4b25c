/*
 * The admin's controls as every device sees them: channels locked for free users (one by one, all,
 * or all Azam channels), channels hidden from the grids, the announcement and where it shows, and
 * whether the signed-in account is an admin (the build names the admin addresses). The cloud
 * config (Realtime Database listeners, the web backend) feeds them through the apply* members, and
 * the admin's own changes go back to it through NeliFirebaseSyncManager; the last values are kept
 * in shared preferences so they hold offline after a restart. An announcement sent with push is
 * posted once as a system notification too.
 */
package com.example.data

import android.content.Context
import com.example.BuildConfig
import com.example.data.local.NeliDatabase
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.notifications.NeliNotificationScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object NeliAdminManager {
    private const val PREFS_NAME = "neli_admin_prefs"
    // The build names the admin accounts (Maven property neli.adminEmails, comma-separated); none by default.
    private val ADMIN_EMAILS: Set<String> =
        BuildConfig.ADMIN_EMAILS.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sessionJob: Job? = null

    private val _lockedChannelIds = MutableStateFlow<Set<String>>(emptySet())
    val lockedChannelIds: StateFlow<Set<String>> = _lockedChannelIds.asStateFlow()
    private val _areAllChannelsLocked = MutableStateFlow(false)
    val areAllChannelsLocked: StateFlow<Boolean> = _areAllChannelsLocked.asStateFlow()
    // The admin's Azam-wide switch (lockAllAzam in the cloud's channels_lock).
    private val _areAllAzamChannelsLocked = MutableStateFlow(false)
    val areAllAzamChannelsLocked: StateFlow<Boolean> = _areAllAzamChannelsLocked.asStateFlow()
    // The channel list's own set, so a channel the admin hides leaves what users see.
    private val _hiddenChannelIds = ChannelRepository.hiddenChannelIds
    val hiddenChannelIds: StateFlow<Set<String>> = _hiddenChannelIds.asStateFlow()
    private val _isAdminSessionActive = MutableStateFlow(false)
    val isAdminSessionActive: StateFlow<Boolean> = _isAdminSessionActive.asStateFlow()
    private val _activeAdminSms = MutableStateFlow<AdminBroadcastMessage?>(null)
    val activeAdminSms: StateFlow<AdminBroadcastMessage?> = _activeAdminSms.asStateFlow()
    private val _adminBannerPlacement = MutableStateFlow(AdminBannerPlacement.BELOW_SLIDER)
    val adminBannerPlacement: StateFlow<AdminBannerPlacement> = _adminBannerPlacement.asStateFlow()

    /** Loads the last locks and announcement, and follows the signed-in account for the admin session. */
    fun initialize(context: Context) {
        val appCtx = context.applicationContext
        val prefs = prefs(appCtx)
        _areAllChannelsLocked.value = prefs.getBoolean("lock_all", false)
        _areAllAzamChannelsLocked.value = prefs.getBoolean("lock_all_azam", false)
        _lockedChannelIds.value = prefs.getStringSet("locked_ids", emptySet()).orEmpty().toSet()
        _hiddenChannelIds.value = prefs.getStringSet("hidden_ids", emptySet()).orEmpty().toSet()
        val message = prefs.getString("sms_message", "").orEmpty()
        if (message.isNotBlank()) {
            val placement = AdminBannerPlacement.fromKey(prefs.getString("sms_placement", null))
            _activeAdminSms.value = AdminBroadcastMessage(
                id = prefs.getString("sms_id", "").orEmpty(),
                message = message,
                placement = placement,
                sendPush = prefs.getBoolean("sms_send_push", true),
                dismissible = prefs.getBoolean("sms_dismissible", true),
                createdAtMs = prefs.getLong("sms_created_at_ms", 0L)
            )
            _adminBannerPlacement.value = placement
        }
        if (sessionJob == null) {
            sessionJob = scope.launch {
                NeliDatabase.getInstance(appCtx).mediaDao().observeActiveUser().collect { user ->
                    _isAdminSessionActive.value = user != null && isAdminEmail(user.email)
                }
            }
        }
    }

    fun isAdminEmail(email: String): Boolean = email.trim().lowercase() in ADMIN_EMAILS

    /** Locked for a user without premium: this channel or every channel is locked by the admin. */
    fun isChannelLocked(id: String): Boolean = _areAllChannelsLocked.value || id in _lockedChannelIds.value

    @Suppress("UNUSED_PARAMETER")
    fun isChannelLockedForUser(
        id: String,
        channel: LiveChannel? = null,
        currentUser: UserAccountEntity? = null,
        isPremiumActive: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
        context: Context? = null
    ): Boolean {
        if (isPremiumActive || NeliFreeForeverAccountsManager.isSpecialAdFreeUser(currentUser)) return false
        // The package itself is read at nowMs too, so it opens channels exactly until its expiry.
        val subscription = NeliSubscriptionManager.subscriptionState.value
        if (subscription.isVerified && subscription.expiresAtMs > nowMs) return false
        return isChannelLocked(id) || (channel?.isAzam == true && _areAllAzamChannelsLocked.value)
    }

    fun applyCloudChannelLocks(
        context: Context, lockAll: Boolean, lockedIds: Set<String>, hiddenIds: Set<String>,
        lockAllAzam: Boolean = _areAllAzamChannelsLocked.value
    ) {
        _areAllChannelsLocked.value = lockAll
        _areAllAzamChannelsLocked.value = lockAllAzam
        _lockedChannelIds.value = lockedIds.toSet()
        _hiddenChannelIds.value = hiddenIds.toSet()
        prefs(context).edit()
            .putBoolean("lock_all", lockAll)
            .putBoolean("lock_all_azam", lockAllAzam)
            .putStringSet("locked_ids", lockedIds.toSet())
            .putStringSet("hidden_ids", hiddenIds.toSet())
            .apply()
    }

    /** Adds the channels the cloud's channel list marks as locked to the locked set. */
    fun mergeCloudLockedChannels(context: Context, ids: Set<String>) {
        val merged = _lockedChannelIds.value + ids
        _lockedChannelIds.value = merged
        prefs(context).edit().putStringSet("locked_ids", merged).apply()
    }

    fun applyCloudAdminNotification(
        context: Context,
        id: String,
        message: String,
        placement: AdminBannerPlacement,
        sendPush: Boolean = true,
        createdAtMs: Long = System.currentTimeMillis(),
        dismissible: Boolean = true
    ) {
        // The listeners and syncs hand the same announcement over on every refresh and start, and
        // two of them may do so at once: only an id never pushed before is posted.
        val isNewPush = sendPush && synchronized(this) {
            val pushedIds = prefs(context).getStringSet("pushed_sms_ids", emptySet()).orEmpty()
            (id !in pushedIds).also { if (it) prefs(context).edit().putStringSet("pushed_sms_ids", pushedIds + id).apply() }
        }
        if (isNewPush) NeliNotificationScheduler.notifyAdminAnnouncement(context, message)
        setAdminSms(context, AdminBroadcastMessage(id, message, placement, sendPush, dismissible, createdAtMs))
    }

    fun setSingleChannelLock(context: Context, channelId: String, locked: Boolean) {
        val lockedIds = if (locked) _lockedChannelIds.value + channelId else _lockedChannelIds.value - channelId
        applyCloudChannelLocks(context, _areAllChannelsLocked.value, lockedIds, _hiddenChannelIds.value)
        NeliFirebaseSyncManager.pushChannelLockStateToFirebase(_areAllChannelsLocked.value, lockedIds, _hiddenChannelIds.value)
    }

    /** Hides a shown channel or shows a hidden one; returns true when it is hidden now. */
    fun toggleChannelHidden(context: Context, channelId: String): Boolean {
        val hidden = channelId !in _hiddenChannelIds.value
        val hiddenIds = if (hidden) _hiddenChannelIds.value + channelId else _hiddenChannelIds.value - channelId
        applyCloudChannelLocks(context, _areAllChannelsLocked.value, _lockedChannelIds.value, hiddenIds)
        NeliFirebaseSyncManager.pushChannelLockStateToFirebase(_areAllChannelsLocked.value, _lockedChannelIds.value, hiddenIds)
        return hidden
    }

    fun clearAdminSms(context: Context, pushToCloud: Boolean) {
        setAdminSms(context, null)
        if (pushToCloud) NeliFirebaseSyncManager.clearAdminNotificationFromFirebase()
    }

    private fun setAdminSms(context: Context, sms: AdminBroadcastMessage?) {
        _activeAdminSms.value = sms
        if (sms != null) _adminBannerPlacement.value = sms.placement
        prefs(context).edit()
            .putString("sms_id", sms?.id.orEmpty())
            .putString("sms_message", sms?.message.orEmpty())
            .putString("sms_placement", (sms?.placement ?: AdminBannerPlacement.BELOW_SLIDER).key)
            .putBoolean("sms_send_push", sms?.sendPush ?: true)
            .putBoolean("sms_dismissible", sms?.dismissible ?: true)
            .putLong("sms_created_at_ms", sms?.createdAtMs ?: 0L)
            .apply()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
