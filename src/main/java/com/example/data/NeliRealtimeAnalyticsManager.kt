/*
 * The live numbers of the admin dashboard. Each device reports what it watches to the Realtime
 * Database (REST, analytics/devices/{deviceId}) and each confirmed payment is kept under
 * analytics/transactions; refreshRealtimeSnapshot reads them back and publishes viewers per
 * channel, devices per brand, the transactions newest first and the share of each mobile-money
 * network. Network errors leave the last snapshot in place.
 */
package com.example.data

import android.content.Context
import android.os.Build
import com.example.model.LiveChannel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object NeliRealtimeAnalyticsManager {
    private const val RTDB_URL = "https://sample-project-rtdb.example"
    // A device that has not reported for five minutes no longer counts as online.
    private const val ONLINE_WINDOW_MS = 5 * 60_000L
    // Without force, a snapshot younger than this is kept.
    private const val MIN_REFRESH_GAP_MS = 30_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val _channelWatchStats = MutableStateFlow<List<ChannelWatchStat>>(emptyList())
    val channelWatchStats: StateFlow<List<ChannelWatchStat>> = _channelWatchStats.asStateFlow()
    private val _deviceBrandStats = MutableStateFlow<List<DeviceBrandStat>>(emptyList())
    val deviceBrandStats: StateFlow<List<DeviceBrandStat>> = _deviceBrandStats.asStateFlow()
    private val _transactions = MutableStateFlow<List<HarakaPayTransactionRecord>>(emptyList())
    val transactions: StateFlow<List<HarakaPayTransactionRecord>> = _transactions.asStateFlow()
    private val _networkStats = MutableStateFlow<List<MobileMoneyNetworkStat>>(emptyList())
    val networkStats: StateFlow<List<MobileMoneyNetworkStat>> = _networkStats.asStateFlow()

    @Volatile private var lastRefreshedAtMs = 0L
    // Highest viewer count per channel on the current day (epoch day).
    private val peaks = mutableMapOf<String, Int>()
    private var peakDay = 0L

    /** Reports the channel this device plays now, or none with null, then refreshes the snapshot. */
    fun updateCurrentDeviceWatching(context: Context, channel: LiveChannel?) {
        val appCtx = context.applicationContext
        scope.launch {
            val entry = JSONObject()
                .put("brand", Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() })
                .put("channelId", channel?.id.orEmpty())
                .put("channelName", channel?.name.orEmpty())
                .put("category", channel?.category.orEmpty())
                .put("isPremium", NeliSubscriptionManager.subscriptionState.value.isActiveNow())
                .put("lastSeenMs", System.currentTimeMillis())
            put("analytics/devices/${NeliSubscriptionManager.resolveDeviceIdentityId(appCtx)}", entry)
            refreshCurrentDeviceWatching(appCtx)
        }
    }

    suspend fun pushConfirmedTransactionToCloud(record: HarakaPayTransactionRecord) {
        put("analytics/transactions/${record.orderId}", JSONObject()
            .put("orderId", record.orderId).put("phoneNumber", record.phoneNumber).put("amountTzs", record.amountTzs)
            .put("planId", record.planId).put("timestampMs", record.timestampMs))
    }

    suspend fun refreshRealtimeSnapshot(context: Context, force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - lastRefreshedAtMs < MIN_REFRESH_GAP_MS) return
        val root = get("analytics") ?: return
        val thisDevice = NeliSubscriptionManager.resolveDeviceIdentityId(context)

        val devices = root.optJSONObject("devices").entries()
        val online = devices.filter { (_, d) -> now - d.optLong("lastSeenMs") <= ONLINE_WINDOW_MS }
        val watching = online.filter { (_, d) -> d.optString("channelId").isNotBlank() }
        synchronized(peaks) {
            if (now / 86_400_000L != peakDay) { peaks.clear(); peakDay = now / 86_400_000L }
            _channelWatchStats.value = watching.groupBy { (_, d) -> d.optString("channelId") }.map { (channelId, viewers) ->
                val first = viewers.first().second
                val peak = maxOf(peaks[channelId] ?: 0, viewers.size).also { peaks[channelId] = it }
                ChannelWatchStat(
                    channelId = channelId,
                    channelName = first.optString("channelName"),
                    category = first.optString("category"),
                    viewersNow = viewers.size,
                    peakToday = peak,
                    sharePercent = viewers.size * 100 / online.size,
                    isCurrentDeviceWatching = viewers.any { (id, _) -> id == thisDevice }
                )
            }.sortedWith(ViewersNowDescendingComparator())
        }
        _deviceBrandStats.value = devices.groupBy { (_, d) -> d.optString("brand").ifBlank { "Unknown" } }.map { (brand, users) ->
            DeviceBrandStat(brand, users.size, users.size * 100 / devices.size)
        }.sortedWith(UsersCountDescendingComparator())

        val records = root.optJSONObject("transactions").entries().map { (_, t) ->
            HarakaPayTransactionRecord(t.optString("orderId"), t.optString("phoneNumber"), t.optInt("amountTzs"), t.optString("planId"), t.optLong("timestampMs"))
        }.sortedWith(TimestampMsDescendingComparator())
        _transactions.value = records
        _networkStats.value = records.groupBy { mobileMoneyNetworkOf(it.phoneNumber) }.map { (network, paid) ->
            MobileMoneyNetworkStat(network, paid.size, paid.sumOf { it.amountTzs.toLong() }, paid.size * 100 / records.size)
        }.sortedByDescending { it.transactionsCount }
        lastRefreshedAtMs = now
    }

    // The operator's mobile-money service by the prefix after 255.
    private fun mobileMoneyNetworkOf(phone: String): String = when (phone.removePrefix("255").take(2)) {
        "74", "75", "76" -> "M-Pesa"
        "65", "67", "71", "77" -> "Tigo Pesa"
        "68", "69", "78" -> "Airtel Money"
        "61", "62" -> "HaloPesa"
        "73" -> "T-Pesa"
        else -> "Nyingine"
    }

    private fun JSONObject?.entries(): List<Pair<String, JSONObject>> =
        this?.keys()?.asSequence()?.mapNotNull { key -> optJSONObject(key)?.let { key to it } }?.toList().orEmpty()

    private suspend fun get(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            httpClient.newCall(Request.Builder().url("$RTDB_URL/$path.json").get().build()).execute().use { response ->
                val body = response.body?.string().orEmpty().trim()
                if (response.isSuccessful && body.startsWith("{")) JSONObject(body) else null
            }
        }.getOrNull()
    }

    private suspend fun put(path: String, value: JSONObject): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val body = value.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            httpClient.newCall(Request.Builder().url("$RTDB_URL/$path.json").put(body).build()).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
