package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.LiveChannel
import com.example.player.TokenManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object NeliFirebaseSyncManager {

    private const val TAG = "NeliFirebaseSync"

    // Firebase RTDB REST URL
    const val RTDB_URL = "https://sample-project-rtdb.example"

    // The Firebase project of RTDB_URL, whose Firestore holds the admin-curated catalogue.
    const val PROJECT_ID = "sample-project"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val rtdb by lazy {
        try {
            FirebaseDatabase.getInstance(RTDB_URL)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to get FirebaseDatabase instance", e)
            null
        }
    }

    private val firestore by lazy {
        try {
            FirebaseFirestore.getInstance()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to get FirebaseFirestore instance", e)
            null
        }
    }

    @Volatile
    private var isInitialized = false

    fun initialize(context: Context) {
        if (isInitialized) return
        isInitialized = true

        val appContext = context.applicationContext

        // 1. Setup real-time RTDB listeners
        setupChannelsLockListener(appContext)
        setupAdminNotificationListener(appContext)
        setupAppUpdateListener(appContext)
        setupTokenListener()
        setupChannelUrlOverridesListener()
        setupStreamZoneConfigListener()
        setupPeriodicThirtyMinuteTokenRefreshService(appContext)

        // 2. Initial REST fetch
        scope.launch {
            syncFromRestEndpoints(appContext)
        }
    }

    private fun setupStreamZoneConfigListener() {
        try {
            val db = rtdb ?: return
            val ref = db.getReference("config")
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        // Check for nested config values and update the StreamZone client
                        val viewerId = snapshot.child("streamzone_viewer_id").getValue(String::class.java)?.trim().orEmpty()
                        val sessionCookie = snapshot.child("streamzone_session_cookie").getValue(String::class.java)?.trim().orEmpty()

                        if (viewerId.isNotEmpty() || sessionCookie.isNotEmpty()) {
                            StreamZoneBackendClient.updateViewerSession(
                                viewerId = viewerId,
                                sessionCookie = sessionCookie.ifBlank { null }
                            )
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "Error parsing streamzone config: ${t.message}")
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // no-op
                }
            })
        } catch (t: Throwable) {
            Log.w(TAG, "setupStreamZoneConfigListener failed: ${t.message}")
        }
    }

    private fun setupChannelUrlOverridesListener() {
        try {
            val db = rtdb ?: return
            val ref = db.getReference("config/channel_urls")
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        val overrides = mutableMapOf<String, String>()
                        for (child in snapshot.children) {
                            val key = child.key?.trim().orEmpty()
                            // Accept either simple string value or nested object { streamUrl: "..." }
                            val url = child.getValue(String::class.java)?.trim()
                                ?: child.child("streamUrl").getValue(String::class.java)?.trim().orEmpty()
                            if (key.isNotEmpty() && url.startsWith("http", ignoreCase = true)) overrides[key] = url
                        }
                        if (overrides.isNotEmpty()) {
                            NeliInAppLocalServer.applyRemoteChannelUrlOverrides(overrides)
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "Error parsing channel_urls overrides: ${t.message}")
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // no-op
                }
            })
        } catch (t: Throwable) {
            Log.w(TAG, "setupChannelUrlOverridesListener failed: ${t.message}")
        }
    }

    /**
     * Force-refresh StreamZone-backed authorizations every 30 minutes.
     */
    private fun setupPeriodicThirtyMinuteTokenRefreshService(context: Context) {
        scope.launch(Dispatchers.IO) {
            // Runs as long as the scope is active.
            while (isActive) {
                delay(TOKEN_REFRESH_INTERVAL_MS)

                try {
                    fetchAndApplyFreshFirebaseToken()
                } catch (t: Throwable) {
                    Log.w(TAG, "Periodic 30-minute token refresh error: ${t.message}")
                }
            }
        }
    }

    /**
     * Force fetch a fresh StreamZone CDN token and apply it. Returns true if values were applied.
     */
    suspend fun fetchAndApplyFreshFirebaseToken(): Boolean = withContext(Dispatchers.IO) {
        val cdn = StreamZoneBackendClient.fetchCdnTokenSync(forceFreshToken = true)
        if (cdn == null) return@withContext false
        val token = cdn.token
        val cdnHost = cdn.cdnHost
        if (token.isNullOrBlank() && cdnHost.isNullOrBlank()) return@withContext false

        val tokenJson = JSONObject().apply {
            if (!token.isNullOrBlank()) put("token", token)
            if (!cdnHost.isNullOrBlank()) put("cdnHost", cdnHost)
            put("source", cdn.source.ifBlank { "streamzone" })
        }.toString()
        ChannelRepository.updateCdnAuthorizationToken(tokenJson, isCloud = true)
        TokenManager.syncStateFromRepository()
        return@withContext true
    }

    private fun setupChannelsLockListener(context: Context) {
        try {
            val db = rtdb ?: return
            val ref = db.getReference("config/channels_lock")
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        val lockAll = snapshot.child("lockAll").getValue(Boolean::class.java) ?: false
                        val lockAllAzam = snapshot.child("lockAllAzam").getValue(Boolean::class.java) ?: false
                        val lockedIds = mutableSetOf<String>()
                        val lockedSnapshot = snapshot.child("lockedIds")
                        for (child in lockedSnapshot.children) {
                            child.getValue(String::class.java)?.let { lockedIds.add(it) }
                        }
                        val hiddenIds = mutableSetOf<String>()
                        val hiddenSnapshot = snapshot.child("hiddenIds")
                        for (child in hiddenSnapshot.children) {
                            child.getValue(String::class.java)?.let { hiddenIds.add(it) }
                        }

                        NeliAdminManager.applyCloudChannelLocks(context, lockAll, lockedIds, hiddenIds, lockAllAzam)
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error applying channels lock from RTDB", t)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.w(TAG, "Channels lock listener cancelled: ${error.message}")
                }
            })

            // Also listen to flat channels collection to see isLocked flags and the channels an admin added
            val channelsRef = db.getReference("channels")
            channelsRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        val lockedFromChannels = mutableSetOf<String>()
                        val addedChannels = mutableListOf<LiveChannel>()
                        for (child in snapshot.children) {
                            val chKey = child.key ?: continue
                            val isLocked = child.child("isLocked").getValue(Boolean::class.java) ?: false
                            if (isLocked) {
                                lockedFromChannels.add(chKey)
                            }
                            val name = child.child("name").getValue(String::class.java)?.trim().orEmpty()
                            val streamUrl = child.child("streamUrl").getValue(String::class.java)?.trim().orEmpty()
                            if (name.isNotEmpty() && streamUrl.isNotEmpty()) {
                                addedChannels += LiveChannel(
                                    id = chKey, name = name, streamUrl = streamUrl,
                                    thumbnailUrl = child.child("logoUrl").getValue(String::class.java)?.trim().orEmpty(),
                                    description = child.child("description").getValue(String::class.java)?.trim().orEmpty(),
                                    isAzam = child.child("isAzam").getValue(Boolean::class.java) ?: false,
                                    packageName = child.child("packageName").getValue(String::class.java)?.trim().orEmpty()
                                )
                            }
                        }
                        if (lockedFromChannels.isNotEmpty()) {
                            NeliAdminManager.mergeCloudLockedChannels(context, lockedFromChannels)
                        }
                        ChannelRepository.mergeFirebaseChannelsWithAzamPriority(addedChannels)
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error parsing channels node", t)
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        } catch (t: Throwable) {
            Log.e(TAG, "setupChannelsLockListener failed", t)
        }
    }

    private fun setupAdminNotificationListener(context: Context) {
        try {
            val db = rtdb ?: return
            val ref = db.getReference("config/admin_notification")
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        val message = snapshot.child("message").getValue(String::class.java)?.trim().orEmpty()
                        if (message.isBlank()) {
                            NeliAdminManager.clearAdminSms(context, false)
                            return
                        }

                        val placementKey = snapshot.child("placement").getValue(String::class.java)
                        val placement = AdminBannerPlacement.fromKey(placementKey)
                        val sendPush = snapshot.child("sendPush").getValue(Boolean::class.java) ?: true
                        val id = snapshot.child("id").getValue(String::class.java) ?: "cloud_${System.currentTimeMillis()}"
                        val timestamp = snapshot.child("timestamp").getValue(Long::class.java) ?: System.currentTimeMillis()

                        NeliAdminManager.applyCloudAdminNotification(
                            context,
                            id,
                            message,
                            placement,
                            sendPush,
                            timestamp
                        )
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error applying admin notification from RTDB", t)
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        } catch (t: Throwable) {
            Log.e(TAG, "setupAdminNotificationListener failed", t)
        }
    }

    private fun setupTokenListener() {
        try {
            val db = rtdb ?: return
            
            val valueListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        var token = snapshot.child("token").getValue(String::class.java)
                        if (token == null) {
                            token = snapshot.getValue(String::class.java)
                        }

                        if (!token.isNullOrBlank() && !ChannelRepository.isJwtTokenExpired(token)) {
                            val cdnHost = snapshot.child("cdnHost").getValue(String::class.java) ?: "https://cdn-edge.example"
                            val json = JSONObject().apply {
                                put("token", token)
                                put("cdnHost", cdnHost)
                            }.toString()
                            val changed = ChannelRepository.updateCdnAuthorizationToken(json, isCloud = false)
                            if (changed) TokenManager.syncStateFromRepository()
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error updating token from RTDB", t)
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            rtdb?.getReference("config/azam_token")?.addValueEventListener(valueListener)
            rtdb?.getReference("azam_token")?.addValueEventListener(valueListener)
            rtdb?.getReference("cdn_token")?.addValueEventListener(valueListener)
        } catch (t: Throwable) {
            Log.e(TAG, "setupTokenListener failed", t)
        }
    }

    private fun setupAppUpdateListener(context: Context) {
        try {
            val db = rtdb ?: return
            val ref = db.getReference("config/app_update")
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        val version = snapshot.child("version").getValue(String::class.java)?.trim().orEmpty()
                        val apkUrl = snapshot.child("apkUrl").getValue(String::class.java)?.trim().orEmpty()
                        val releaseNotes = snapshot.child("notes").getValue(String::class.java)?.trim().orEmpty()
                        val isMandatory = snapshot.child("mandatory").getValue(Boolean::class.java) ?: true

                        if (version.isNotBlank()) {
                            NeliAppUpdateManager.applyCloudUpdateInfo(version, apkUrl, releaseNotes, isMandatory)
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error applying app update from RTDB", t)
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        } catch (t: Throwable) {
            Log.e(TAG, "setupAppUpdateListener failed", t)
        }
    }

    private fun syncFromRestEndpoints(context: Context) {
        try {
            // 1. Channel locks
            val locksUrl = "$RTDB_URL/config/channels_lock.json"
            val locksResponse = executeGet(locksUrl)
            if (!locksResponse.isNullOrBlank() && locksResponse != "null") {
                val json = JSONObject(locksResponse)
                val lockAll = json.optBoolean("lockAll", false)
                val lockedIds = mutableSetOf<String>()
                val locksArr = json.optJSONArray("lockedIds")
                if (locksArr != null) {
                    for (i in 0 until locksArr.length()) {
                        lockedIds.add(locksArr.getString(i))
                    }
                }
                val hiddenIds = mutableSetOf<String>()
                val hiddenArr = json.optJSONArray("hiddenIds")
                if (hiddenArr != null) {
                    for (i in 0 until hiddenArr.length()) {
                        hiddenIds.add(hiddenArr.getString(i))
                    }
                }
                NeliAdminManager.applyCloudChannelLocks(context, lockAll, lockedIds, hiddenIds, json.optBoolean("lockAllAzam", false))
            }

            // 2. Admin notification
            val notifUrl = "$RTDB_URL/config/admin_notification.json"
            val notifResponse = executeGet(notifUrl)
            if (!notifResponse.isNullOrBlank() && notifResponse != "null") {
                val json = JSONObject(notifResponse)
                val message = json.optString("message", "").trim()
                if (message.isNotBlank()) {
                    val placementKey = json.optString("placement", "BELOW_SLIDER")
                    val placement = AdminBannerPlacement.fromKey(placementKey)
                    val sendPush = json.optBoolean("sendPush", true)
                    val id = json.optString("id", "cloud_notif")
                    val timestamp = json.optLong("timestamp", System.currentTimeMillis())

                    NeliAdminManager.applyCloudAdminNotification(
                        context,
                        id,
                        message,
                        placement,
                        sendPush,
                        timestamp
                    )
                }
            }

            // 3. App update config
            val appUpdateUrl = "$RTDB_URL/config/app_update.json"
            val appUpdateResponse = executeGet(appUpdateUrl)
            if (!appUpdateResponse.isNullOrBlank() && appUpdateResponse != "null") {
                val json = JSONObject(appUpdateResponse)
                val version = json.optString("version", "")
                val apkUrl = json.optString("apkUrl", "")
                val notes = json.optString("notes", "")
                val mandatory = json.optBoolean("mandatory", true)
                if (version.isNotBlank()) {
                    NeliAppUpdateManager.applyCloudUpdateInfo(version, apkUrl, notes, mandatory)
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "syncFromRestEndpoints failed", t)
        }
    }

    suspend fun syncUserSubscriptionFromFirebase(
        context: Context,
        uid: String,
        email: String,
        phone: String = ""
    ) {
        val cleanUid = uid.trim()
        val cleanEmail = email.trim().lowercase()
        val cleanPhone = phone.trim()
        if (cleanUid.isBlank() && cleanEmail.isBlank() && cleanPhone.isBlank()) return

        // First check Firebase RTDB REST API for subscription status
        try {
            var subJson: JSONObject? = null
            if (cleanUid.isNotBlank()) {
                val subRes = executeGet("$RTDB_URL/users/$cleanUid/subscription.json")
                if (!subRes.isNullOrBlank() && subRes != "null") {
                    subJson = JSONObject(subRes)
                }
                if (subJson == null) {
                    val altRes = executeGet("$RTDB_URL/subscriptions/$cleanUid.json")
                    if (!altRes.isNullOrBlank() && altRes != "null") {
                        subJson = JSONObject(altRes)
                    }
                }
            }
            if (subJson == null && cleanPhone.isNotBlank()) {
                val phoneRes = executeGet("$RTDB_URL/payments_by_phone/${cleanPhone.replace("+", "").replace(" ", "")}.json")
                if (!phoneRes.isNullOrBlank() && phoneRes != "null") {
                    subJson = JSONObject(phoneRes)
                }
            }

            if (subJson != null) {
                val isVerified = subJson.optBoolean("isVerified", false)
                val expiresAtMs = subJson.optLong("expiresAtMs", 0L)
                val now = System.currentTimeMillis()
                if (isVerified && expiresAtMs > now) {
                    val state = PremiumSubscriptionState(
                        isVerified = true,
                        planId = subJson.optString("planId", "TWO_DAYS_1000"),
                        planTitle = subJson.optString("planTitle", "Premium Package"),
                        amountTzs = subJson.optInt("amountTzs", 1000),
                        phoneNumber = subJson.optString("phoneNumber", cleanPhone),
                        orderId = subJson.optString("orderId", "FIREBASE-SYNC"),
                        deviceIpAddress = NeliSubscriptionManager.resolveDeviceIpAddress(context),
                        deviceId = NeliSubscriptionManager.resolveDeviceIdentityId(context),
                        activatedAtMs = subJson.optLong("activatedAtMs", now),
                        expiresAtMs = expiresAtMs,
                        linkedUserUid = cleanUid,
                        linkedUserEmail = cleanEmail,
                        linkedUserName = subJson.optString("linkedUserName", "")
                    )
                    NeliSubscriptionManager.restoreSubscriptionFromCloud(context, state)
                    return
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Error syncing subscription from RTDB", t)
        }

        // Fallback to Firestore to sync user subscription
        try {
            val db = firestore ?: return
            if (cleanUid.isNotBlank()) {
                db.collection("users").document(cleanUid).get()
                    .addOnSuccessListener { doc ->
                        if (doc != null && doc.exists()) {
                            val subMap = doc.get("subscription") as? Map<*, *>
                            if (subMap != null) {
                                val isVerified = subMap["isVerified"] as? Boolean ?: false
                                val expiresAtMs = (subMap["expiresAtMs"] as? Number)?.toLong() ?: 0L
                                val now = System.currentTimeMillis()
                                if (isVerified && expiresAtMs > now) {
                                    val state = PremiumSubscriptionState(
                                        isVerified = true,
                                        planId = subMap["planId"] as? String ?: "TWO_DAYS_1000",
                                        planTitle = subMap["planTitle"] as? String ?: "Premium Package",
                                        amountTzs = (subMap["amountTzs"] as? Number)?.toInt() ?: 1000,
                                        phoneNumber = subMap["phoneNumber"] as? String ?: cleanPhone,
                                        orderId = subMap["orderId"] as? String ?: "FIRESTORE-SYNC",
                                        deviceIpAddress = NeliSubscriptionManager.resolveDeviceIpAddress(context),
                                        deviceId = NeliSubscriptionManager.resolveDeviceIdentityId(context),
                                        activatedAtMs = (subMap["activatedAtMs"] as? Number)?.toLong() ?: now,
                                        expiresAtMs = expiresAtMs,
                                        linkedUserUid = cleanUid,
                                        linkedUserEmail = cleanEmail,
                                        linkedUserName = subMap["linkedUserName"] as? String ?: ""
                                    )
                                    NeliSubscriptionManager.restoreSubscriptionFromCloud(context, state)
                                }
                            }
                        }
                    }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Error syncing subscription from Firestore", t)
        }
    }

    fun saveUserSubscriptionToFirebase(state: PremiumSubscriptionState) {
        scope.launch {
            val now = System.currentTimeMillis()
            val subJson = JSONObject().apply {
                put("isVerified", state.isVerified)
                put("planId", state.planId)
                put("planTitle", state.planTitle)
                put("amountTzs", state.amountTzs)
                put("phoneNumber", state.phoneNumber)
                put("orderId", state.orderId)
                put("deviceIpAddress", state.deviceIpAddress)
                put("deviceId", state.deviceId)
                put("activatedAtMs", state.activatedAtMs)
                put("expiresAtMs", state.expiresAtMs)
                put("linkedUserUid", state.linkedUserUid)
                put("linkedUserEmail", state.linkedUserEmail)
                put("linkedUserName", state.linkedUserName)
                put("updatedAt", now)
            }
            val jsonStr = subJson.toString()

            val userId = state.linkedUserUid.ifBlank {
                FirebaseAuth.getInstance().currentUser?.uid ?: ""
            }
            val userEmail = state.linkedUserEmail.ifBlank {
                FirebaseAuth.getInstance().currentUser?.email ?: ""
            }

            // 1. Sync to RTDB under user
            if (userId.isNotBlank()) {
                executePut("$RTDB_URL/users/$userId/subscription.json", jsonStr)
                executePut("$RTDB_URL/subscriptions/$userId.json", jsonStr)
            }

            // 2. Sync to RTDB lookup paths
            if (state.orderId.isNotBlank()) {
                executePut("$RTDB_URL/payments/${state.orderId}.json", jsonStr)
            }
            if (state.phoneNumber.isNotBlank()) {
                executePut("$RTDB_URL/payments_by_phone/${state.phoneNumber.replace("+", "").replace(" ", "")}.json", jsonStr)
            }

            // 3. Sync to Firestore as well
            try {
                val firestoreDb = firestore ?: return@launch
                val subMap = mutableMapOf(
                    "isVerified" to state.isVerified,
                    "planId" to state.planId,
                    "planTitle" to state.planTitle,
                    "amountTzs" to state.amountTzs,
                    "phoneNumber" to state.phoneNumber,
                    "orderId" to state.orderId,
                    "activatedAtMs" to state.activatedAtMs,
                    "expiresAtMs" to state.expiresAtMs,
                    "linkedUserUid" to userId,
                    "linkedUserEmail" to userEmail,
                    "updatedAt" to now
                )
                if (userId.isNotBlank()) {
                    firestoreDb.collection("users").document(userId)
                        .set(mapOf("email" to userEmail, "subscription" to subMap, "updatedAt" to now), SetOptions.merge())
                }
                if (state.orderId.isNotBlank()) {
                    firestoreDb.collection("payments").document(state.orderId)
                        .set(subMap, SetOptions.merge())
                }
                if (state.phoneNumber.isNotBlank()) {
                    firestoreDb.collection("payments_by_phone").document(state.phoneNumber.replace("+", "").replace(" ", ""))
                        .set(subMap, SetOptions.merge())
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Error writing subscription to Firestore", t)
            }
        }
    }

    fun pushChannelLockStateToFirebase(
        lockAll: Boolean, lockedIds: Set<String>, hiddenIds: Set<String>,
        lockAllAzam: Boolean = NeliAdminManager.areAllAzamChannelsLocked.value
    ) {
        scope.launch {
            val lockJson = JSONObject().apply {
                put("lockAll", lockAll)
                put("lockAllAzam", lockAllAzam)
                put("lockedIds", JSONArray(lockedIds.toList()))
                put("hiddenIds", JSONArray(hiddenIds.toList()))
                put("updatedAt", System.currentTimeMillis())
            }
            val jsonStr = lockJson.toString()
            
            // 1. Save to standard /config/channels_lock node
            executePut("$RTDB_URL/config/channels_lock.json", jsonStr)

            // 2. Update isLocked status inside each channel node in RTDB
            for (chId in lockedIds) {
                executePut("$RTDB_URL/channels/$chId/isLocked.json", "true")
            }

            // 3. Save to Firestore
            try {
                val db = firestore ?: return@launch
                val data = mapOf(
                    "lockAll" to lockAll,
                    "lockAllAzam" to lockAllAzam,
                    "lockedIds" to lockedIds.toList(),
                    "hiddenIds" to hiddenIds.toList(),
                    "updatedAt" to System.currentTimeMillis()
                )
                db.collection("config").document("channels_lock")
                    .set(data, SetOptions.merge())
            } catch (t: Throwable) {
                Log.e(TAG, "Error pushing channels_lock to Firestore", t)
            }
        }
    }

    /**
     * Writes the admin's channel to the `channels` node, whose listener on every device merges
     * it into the channel list; returns the channel so the admin's device can list it at once.
     */
    fun pushCustomChannelToFirebase(name: String, streamUrl: String, logoUrl: String, description: String): LiveChannel {
        val channel = LiveChannel(
            id = "custom_${System.currentTimeMillis()}", name = name, description = description,
            streamUrl = streamUrl, thumbnailUrl = logoUrl
        )
        val channelJson = JSONObject().apply {
            put("name", name)
            put("streamUrl", streamUrl)
            put("logoUrl", logoUrl)
            put("description", description)
        }.toString()
        scope.launch { executePut("$RTDB_URL/channels/${channel.id}.json", channelJson) }
        return channel
    }

    fun pushAdminNotificationToFirebase(message: String, placement: AdminBannerPlacement, sendPush: Boolean) {
        scope.launch {
            val id = "broadcast_${System.currentTimeMillis()}"
            val timestamp = System.currentTimeMillis()
            val notifJson = JSONObject().apply {
                put("id", id)
                put("message", message)
                put("placement", placement.key)
                put("sendPush", sendPush)
                put("timestamp", timestamp)
            }
            val jsonStr = notifJson.toString()

            // RTDB
            executePut("$RTDB_URL/config/admin_notification.json", jsonStr)

            // Firestore
            try {
                val db = firestore ?: return@launch
                val data = mapOf(
                    "id" to id,
                    "message" to message,
                    "placement" to placement.key,
                    "sendPush" to sendPush,
                    "timestamp" to timestamp
                )
                db.collection("config").document("admin_notification")
                    .set(data, SetOptions.merge())
            } catch (t: Throwable) {
                Log.e(TAG, "Error pushing admin_notification to Firestore", t)
            }
        }
    }

    fun clearAdminNotificationFromFirebase() {
        scope.launch {
            executeDelete("$RTDB_URL/config/admin_notification.json")
            try {
                firestore?.collection("config")?.document("admin_notification")?.delete()
            } catch (t: Throwable) {
                Log.e(TAG, "Error deleting admin_notification in Firestore", t)
            }
        }
    }

    fun pushCdnTokenToFirebase(token: String, cdnHost: String = "https://cdn-edge.example") {
        if (token.isBlank()) return
        val tokenJson = JSONObject().apply {
            put("token", token)
            put("cdnHost", cdnHost)
        }
        val jsonStr = tokenJson.toString()
        ChannelRepository.updateCdnAuthorizationToken(jsonStr, isCloud = true)
        TokenManager.syncStateFromRepository()
    }

    private fun executeGet(urlStr: String): String? {
        return try {
            val request = Request.Builder()
                .url(urlStr)
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()
                } else {
                    null
                }
            }
        } catch (t: Throwable) {
            null
        }
    }

    private fun executePut(urlStr: String, json: String): Boolean {
        return try {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = json.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(urlStr)
                .put(requestBody)
                .build()
            httpClient.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (t: Throwable) {
            false
        }
    }

    private fun executeDelete(urlStr: String): Boolean {
        return try {
            val request = Request.Builder()
                .url(urlStr)
                .delete()
                .build()
            httpClient.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (t: Throwable) {
            false
        }
    }

    private const val TOKEN_REFRESH_INTERVAL_MS: Long = 30L * 60L * 1000L
}
