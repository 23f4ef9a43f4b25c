/*
 * Casting to a TV through the cast receiver service (BuildConfig.CAST_RECEIVER_BASE_URL): it lists
 * the TVs the service knows, keeps the one the user connected to, and asks the service to play a
 * channel there, sending who watches and whether their plan is active so the TV can hold a paid
 * channel back. The signed-in user's name, email and plan are cached whenever the view model's
 * subscription changes. Requests run on the IO dispatcher; failures leave the state as it was.
 * Scan-to-cast pairs the phone with the TV session whose QR or link the user gave, then sends the
 * channels picked on the AZAM grid there; a channel locked for this user holds the session at
 * pay-to-watch instead of reaching the TV. The sheet's remote moves the connected TV's playback.
 */
package com.example.player

import android.content.Context
import com.example.BuildConfig
import com.example.data.NeliAdminManager
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object NeliCastManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    }
    private val baseUrl get() = BuildConfig.CAST_RECEIVER_BASE_URL.trimEnd('/')

    private val _availableTvDevices = MutableStateFlow<List<CastTvDevice>>(emptyList())
    val availableTvDevices: StateFlow<List<CastTvDevice>> = _availableTvDevices.asStateFlow()

    private val _connectedDevice = MutableStateFlow<CastTvDevice?>(null)
    val connectedDevice: StateFlow<CastTvDevice?> = _connectedDevice.asStateFlow()

    private val _scanToCastSession = MutableStateFlow(ScanToCastSessionState())
    val scanToCastSession: StateFlow<ScanToCastSessionState> = _scanToCastSession.asStateFlow()

    // The identity sent with each cast; blank values mean signed out.
    private var userName = ""
    private var userEmail = ""
    private var planTitle = ""
    private var isPlanActive = false
    private var deviceIp = ""

    fun syncUserAndSubscriptionInfo(name: String, email: String, planTitle: String, isActive: Boolean, deviceIp: String) {
        userName = name
        userEmail = email
        this.planTitle = planTitle
        isPlanActive = isActive
        this.deviceIp = deviceIp
    }

    /** Asks the receiver service which TVs it knows; a failed request keeps the last list. */
    suspend fun refreshAvailableTvDevices(context: Context) {
        val body = withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url("$baseUrl/api/devices").build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() else null
                }
            }.getOrNull()
        } ?: return
        val array = runCatching { JSONArray(body) }.getOrNull() ?: return
        _availableTvDevices.value = (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            CastTvDevice(id = o.optString("id"), name = o.optString("name"), ipAddress = o.optString("ip"))
        }
        // A TV that left the network is no longer connected.
        if (_connectedDevice.value?.id !in _availableTvDevices.value.map { it.id }) _connectedDevice.value = null
    }

    /** The cast sheet's choice of TV; null disconnects. */
    fun connect(device: CastTvDevice?) {
        _connectedDevice.value = device
    }

    /** The TV typed by its address in the cast sheet: the one the receiver service lists at that IP. */
    suspend fun connectByAddress(context: Context, ipAddress: String) {
        refreshAvailableTvDevices(context)
        _availableTvDevices.value.firstOrNull { it.ipAddress == ipAddress.trim() }?.let { connect(it) }
    }

    /** Pairs with a TV session from its receiver link (…/cast/{id}) or the bare session ID. */
    suspend fun pairScanToCastSession(linkOrSessionId: String) {
        val sessionId = linkOrSessionId.trim().substringBefore('?').trimEnd('/').substringAfterLast('/')
        if (sessionId.isBlank()) return
        _scanToCastSession.value = ScanToCastSessionState(sessionId, ScanToCastConnectionStatus.CREATING_SESSION)
        val status = postSession("$sessionId/pair", JSONObject().put("userName", userName).put("userEmail", userEmail))
        _scanToCastSession.value = ScanToCastSessionState(sessionId, status)
    }

    /** The AZAM grid's pick for the paired TV; a channel locked for this user is not sent. */
    suspend fun selectAzamChannelForCastedPlayer(context: Context, channel: LiveChannel, user: UserAccountEntity?, isPremiumActive: Boolean) {
        val session = _scanToCastSession.value
        if (session.sessionId.isBlank()) return
        if (NeliAdminManager.isChannelLockedForUser(channel.id, channel, user, isPremiumActive, context = context)) {
            _scanToCastSession.value = session.copy(status = ScanToCastConnectionStatus.PAY_TO_WATCH, channelId = channel.id, isPayToWatchLocked = true)
            return
        }
        val status = postSession("${session.sessionId}/play", payload(channel, user?.realName ?: userName, user?.email ?: userEmail))
        // A disconnect or another pairing while the request was out keeps its newer state.
        _scanToCastSession.update { if (it.sessionId == session.sessionId) it.copy(status = status, channelId = channel.id, isPayToWatchLocked = false) else it }
    }

    fun disconnectScanToCast() {
        _scanToCastSession.value = ScanToCastSessionState(status = ScanToCastConnectionStatus.DISCONNECTED)
    }

    // The receiver answers {status} with a status key; no answer is a connection issue.
    private suspend fun postSession(path: String, body: JSONObject): ScanToCastConnectionStatus = withContext(Dispatchers.IO) {
        val answer = runCatching {
            val request = Request.Builder()
                .url("$baseUrl/api/sessions/$path")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { JSONObject(it.body!!.string()).optString("status") }
        }.getOrNull()
        ScanToCastConnectionStatus.entries.firstOrNull { it.statusKey == answer } ?: ScanToCastConnectionStatus.ERROR
    }

    fun castLiveChannel(context: Context, channel: LiveChannel) {
        send(channel, userName, userEmail)
    }

    fun startCastingMedia(channel: LiveChannel, user: UserAccountEntity?, context: Context) {
        send(channel, user?.realName ?: userName, user?.email ?: userEmail)
    }

    /** The remote's rewind (negative) or forward on what the connected TV plays. */
    fun seekConnectedTv(offsetMs: Long) {
        postToConnectedDevice("seek", JSONObject().put("offsetMs", offsetMs))
    }

    private fun send(channel: LiveChannel, name: String, email: String) {
        postToConnectedDevice("play", payload(channel, name, email))
    }

    private fun postToConnectedDevice(action: String, payload: JSONObject) {
        val device = _connectedDevice.value ?: return
        scope.launch {
            runCatching {
                val request = Request.Builder()
                    .url("$baseUrl/api/devices/${device.id}/$action")
                    .post(payload.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().close()
            }
        }
    }

    private fun payload(channel: LiveChannel, name: String, email: String) = JSONObject()
        .put("channelId", channel.id)
        .put("name", channel.name)
        .put("streamUrl", channel.streamUrl)
        .put("streamType", channel.streamType)
        .put("isLive", channel.isLiveBroadcast)
        .put("userName", name)
        .put("userEmail", email)
        .put("planTitle", planTitle)
        .put("isPremium", isPlanActive)
        .put("senderIp", deviceIp)
}
