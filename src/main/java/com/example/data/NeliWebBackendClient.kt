/*
 * Keeps one app-wide backend configuration in a StateFlow and refreshes it from JSON over HTTPS.
 * If nothing has been parsed yet, initializeAndSync first restores the last cached payload. Then,
 * outside a one-minute cooldown, it tries the API endpoint and then the static endpoint, and takes
 * the first body that parses. Every accepted payload goes through parseConfigPayload, is published
 * to configFlow, stored raw in shared preferences and handed to the admin and update managers by
 * applyBackendConfig. Network, parsing, caching and hand-off errors are all caught, so callers
 * always get the latest known config back.
 */
package com.example.data

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Lightweight backend bridge for the web backend.
 * - Syncs server config + announcement + update metadata
 *   from JSON files.
 * - Caches payloads locally for offline resilience.
 * - Bridges cloud metadata into existing Admin/Updater runtime managers.
 */
object NeliWebBackendClient {

    private const val TAG = "NeliWebBackendClient"
    private const val PREFS_NAME = "neli_web_backend_cache_v1"
    const val BASE_URL = "https://app-backend.example"
    const val APP_CONFIG_API_URL = "$BASE_URL/api/app-config.json"
    const val APP_CONFIG_STATIC_URL = "$BASE_URL/app-config.json"
    const val CATALOG_API_URL = "$BASE_URL/api/catalog.json"
    private const val KEY_CACHED_JSON = "cached_app_config_json"
    private const val KEY_CACHED_AT_MS = "cached_app_config_at_ms"
    /**
     * Minimum gap between network attempts unless forceRefresh is set, measured from the start of
     * the last attempt whether it succeeded or not.
     */
    private const val MIN_SYNC_COOLDOWN_MS = 60_000L

    /**
     * The all-default instance, with isConnected false and lastSyncedAtMs 0, means no payload has
     * been parsed yet, from the network or from the cache.
     */
    data class NeliWebBackendConfig(
        val baseUrl: String = BASE_URL,
        val isConnected: Boolean = false,
        val lastSyncedAtMs: Long = 0L,
        val announcementId: String = "",
        val announcementMessage: String = "",
        val latestVersion: String = "",
        val apkDownloadUrl: String = "",
        val updateNotes: String = "",
        val mandatoryUpdate: Boolean = false,
        val featureFlags: Set<String> = emptySet(),
        val catalogUrl: String = CATALOG_API_URL
    )

    /**
     * Replaced only after a payload parses, so a failed sync leaves the previous value in place.
     */
    private val _configFlow = MutableStateFlow(NeliWebBackendConfig())
    val configFlow: StateFlow<NeliWebBackendConfig> = _configFlow.asStateFlow()

    /**
     * Only the application context is stored, so this object never holds on to an Activity.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Start time of the last network attempt; 0 means none has been made in this process, which
     * turns the cooldown check off.
     */
    @Volatile
    private var lastAttemptMs: Long = 0L

    /**
     * Built on the first fetch and then reused; it keeps up to 4 idle connections for 3 minutes
     * and fails after 10 s to connect or a 15 s stalled read.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectionPool(ConnectionPool(4, 3, TimeUnit.MINUTES))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    suspend fun initializeAndSync(context: Context, forceRefresh: Boolean = false): NeliWebBackendConfig = withContext(Dispatchers.IO) {
        appContext = context.applicationContext
        // A zero sync time means nothing has been parsed in this process, so the cache is loaded
        // and applied before any network work; after a successful parse this step is skipped.
        if (_configFlow.value.lastSyncedAtMs == 0L) {
            restoreFromCache(context.applicationContext)
        }

        val now = System.currentTimeMillis()
        // Example: last attempt at 100_000 ms and now at 150_000 ms gives a gap of 50_000, which
        // is below 60_000, so the current value comes back without a request.
        if (!forceRefresh && lastAttemptMs > 0L && now - lastAttemptMs < MIN_SYNC_COOLDOWN_MS) {
            return@withContext _configFlow.value
        }
        // Recorded before fetching, so a failed attempt also starts the cooldown.
        lastAttemptMs = now

        val endpoints = listOf(APP_CONFIG_API_URL, APP_CONFIG_STATIC_URL)
        for (url in endpoints) {
            // A failed fetch or an unparseable body falls through to the static endpoint; the
            // first success wins and the remaining endpoints are not tried.
            val payload = fetchJsonOrNull(url) ?: continue
            val parsed = parseConfigPayload(payload, now) ?: continue
            _configFlow.value = parsed
            // The raw text is cached rather than the parsed object, so restoreFromCache re-parses
            // it with the same rules.
            persistCache(context.applicationContext, payload, now)
            applyBackendConfig(context.applicationContext, parsed)
            return@withContext parsed
        }

        // Both endpoints failed, so the cached or earlier value is returned unchanged.
        _configFlow.value
    }

    private fun fetchJsonOrNull(url: String): String? {
        // Non-HTTPS URLs are refused before any request is built.
        if (!url.startsWith("https://", ignoreCase = true)) return null

        return runCatching {
            val requestBuilder = Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("X-Neli-Client", "nelitv-app")

            val apiKey = runCatching { "YOUR_NELITV_API_KEY".trim() }.getOrDefault("")
            // The key header is only sent once the placeholder has been replaced by a real key.
            val shouldAttachKey = apiKey.isNotEmpty() &&
                !apiKey.startsWith("YOUR_", ignoreCase = true)

            if (shouldAttachKey) {
                requestBuilder.header("X-Neli-Api-Key", apiKey)
            }

            val request = requestBuilder.build()
            // use closes the response on every path, including the early null return.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // A non-2xx status, or a trimmed body that does not start with a brace, such as an
                // HTML page or a JSON array, yields null.
                val body = response.body?.string()?.trim().orEmpty()
                if (body.startsWith("{")) body else null
            }
        }.onFailure { t ->
            runCatching { Log.w(TAG, "Backend sync skipped for $url: ${t.message}") }
        }.getOrNull()
    }

    /**
     * Accepts several key spellings for each field and returns null instead of throwing when the
     * text is not a JSON object; isConnected is always true on success, even for cached payloads.
     */
    fun parseConfigPayload(rawJson: String, syncedAtMs: Long = System.currentTimeMillis()): NeliWebBackendConfig? {
        return runCatching {
            val root = JSONObject(rawJson.trim())

            val announcementObj = root.optJSONObject("announcement")
                ?: root.optJSONObject("notice")

            val announcementMessage: String
            val announcementId: String
            if (announcementObj != null) {
                // Both flags default to true, so an object without them is shown; if either is
                // false, the message and id are cleared.
                if (announcementObj.optBoolean("enabled", true) && announcementObj.optBoolean("active", true)) {
                    announcementMessage = announcementObj.optCleanString("message")
                        .ifBlank { announcementObj.optCleanString("text") }
                        .ifBlank { announcementObj.optCleanString("title") }
                    // Without an explicit id the message hash is used, so the same text keeps the
                    // same id across syncs and changed text gets a new one.
                    announcementId = announcementObj.optCleanString("id").ifBlank {
                        "neli_web_${announcementMessage.hashCode()}"
                    }
                } else {
                    announcementMessage = ""
                    announcementId = ""
                }
            } else {
                // Plain string form: "announcement" or "notice" at the root level.
                announcementMessage = root.optCleanString("announcement").ifBlank { root.optCleanString("notice") }
                // A blank message gives a blank id here, unlike the object branch, where a blank
                // message still hashes to an id; applyBackendConfig ignores blank messages either
                // way.
                announcementId = if (announcementMessage.isBlank()) {
                    ""
                } else {
                    "neli_web_${announcementMessage.hashCode()}"
                }
            }

            // The update object may be absent; optCleanString accepts a null receiver and returns
            // empty, so the fields below fall back to root keys where listed, otherwise to empty.
            val updateObj = root.optJSONObject("appUpdate")
                ?: root.optJSONObject("update")
                ?: root.optJSONObject("app_update")

            val latestVersion = updateObj.optCleanString("latestVersion")
                .ifBlank { updateObj.optCleanString("version") }
                .ifBlank { root.optCleanString("latestVersion") }

            val apkDownloadUrl = normalizeHttpsUrl(
                updateObj.optCleanString("apkUrl")
                    .ifBlank { updateObj.optCleanString("downloadUrl") }
                    .ifBlank { root.optCleanString("apkUrl") }
            )

            val updateNotes = updateObj.optCleanString("notes")
                .ifBlank { updateObj.optCleanString("whatsNew") }
                .ifBlank { updateObj.optCleanString("changelog") }

            // False when there is no update object or no mandatory key.
            val mandatoryUpdate = updateObj?.optBoolean("mandatory", false) ?: false

            val features = mutableSetOf<String>()
            // The array form keeps every non-blank trimmed entry, e.g. ["a", " ", "b"] gives {a,
            // b}, and the set drops duplicates.
            val featuresArray = root.optJSONArray("features") ?: root.optJSONArray("featureFlags")
            if (featuresArray != null) {
                for (i in 0 until featuresArray.length()) {
                    val value = featuresArray.optString(i, "").trim()
                    if (value.isNotEmpty()) features.add(value)
                }
            } else {
                // Tried only when neither key holds an array; keeps keys whose value reads as
                // true, e.g. {"x": true, "y": false} gives {x}.
                val featuresObj = root.optJSONObject("features") ?: root.optJSONObject("featureFlags")
                if (featuresObj != null) {
                    val keys = featuresObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next().trim()
                        if (key.isNotEmpty() && featuresObj.optBoolean(key, false)) {
                            features.add(key)
                        }
                    }
                }
            }

            // A missing or rejected catalogUrl falls back to the built-in catalog address.
            val catalogUrl = normalizeHttpsUrl(root.optCleanString("catalogUrl")).ifBlank {
                CATALOG_API_URL
            }

            NeliWebBackendConfig(
                baseUrl = BASE_URL,
                isConnected = true,
                lastSyncedAtMs = syncedAtMs,
                announcementId = announcementId,
                announcementMessage = announcementMessage,
                latestVersion = latestVersion,
                apkDownloadUrl = apkDownloadUrl,
                updateNotes = updateNotes,
                mandatoryUpdate = mandatoryUpdate,
                featureFlags = features,
                catalogUrl = catalogUrl
            )
        }.getOrNull()
    }

    private fun applyBackendConfig(context: Context, config: NeliWebBackendConfig) {
        // Failures in either manager call are swallowed, so a sync or cache restore still
        // completes.
        runCatching {
            if (config.announcementMessage.isNotBlank()) {
                // Recomputes the id only when it is blank, using the same hash scheme as
                // parseConfigPayload.
                val id = config.announcementId.ifBlank { "neli_web_${config.announcementMessage.hashCode()}" }
                // The banner goes below the slider and cannot be dismissed; its creation time is
                // the sync time, or the current time when that is 0.
                NeliAdminManager.applyCloudAdminNotification(
                    context = context,
                    id = id,
                    message = config.announcementMessage,
                    placement = AdminBannerPlacement.BELOW_SLIDER,
                    dismissible = false,
                    createdAtMs = config.lastSyncedAtMs.takeIf { it > 0L } ?: System.currentTimeMillis()
                )
            }

            // Update info is passed on only when there is a version and an HTTPS download URL;
            // normalizeHttpsUrl has already made relative paths absolute.
            if (config.latestVersion.isNotBlank() && config.apkDownloadUrl.startsWith("https://", ignoreCase = true)) {
                NeliAppUpdateManager.applyCloudUpdateInfo(
                    latestVersion = config.latestVersion,
                    apkDownloadUrl = config.apkDownloadUrl,
                    updateNotes = config.updateNotes,
                    mandatoryUpdate = config.mandatoryUpdate
                )
            }
        }
    }

    /**
     * Parses with the stored sync time, so a restored config keeps its fetch time; an empty or
     * unparseable cache leaves the flow untouched.
     */
    private fun restoreFromCache(context: Context) {
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cachedJson = prefs.getString(KEY_CACHED_JSON, "")?.trim().orEmpty()
            val cachedAt = prefs.getLong(KEY_CACHED_AT_MS, 0L)
            if (cachedJson.isNotEmpty()) {
                val parsed = parseConfigPayload(cachedJson, cachedAt)
                if (parsed != null) {
                    _configFlow.value = parsed
                    applyBackendConfig(context, parsed)
                }
            }
        }
    }

    /**
     * The payload and its time are written in one edit so they stay paired; apply() performs the
     * write asynchronously.
     */
    private fun persistCache(context: Context, rawJson: String, syncedAtMs: Long) {
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CACHED_JSON, rawJson)
                .putLong(KEY_CACHED_AT_MS, syncedAtMs)
                .apply()
        }
    }

    /**
     * Keeps only HTTPS URLs and root-relative paths; anything else maps to empty, which callers
     * treat as missing.
     */
    private fun normalizeHttpsUrl(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("https://", ignoreCase = true)) return trimmed
        if (trimmed.startsWith("/")) return "$BASE_URL$trimmed"
        return ""
    }

    /**
     * Treats a missing key, JSON null and the literal string null in any case as empty, and trims
     * all other values; numbers and booleans come back as their text.
     */
    private fun JSONObject?.optCleanString(key: String): String {
        if (this == null || !has(key) || isNull(key)) return ""
        return optString(key, "").trim().let { value ->
            if (value.equals("null", ignoreCase = true)) "" else value
        }
    }
}
