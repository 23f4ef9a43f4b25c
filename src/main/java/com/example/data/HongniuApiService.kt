/*
 * Fetches a video provider's catalogue over HTTP from a set of configured JSON and XML endpoints.
 * It turns each response into a HongniuCatalogPage of MediaContent items, episodes and categories.
 * Every request passes through one process-wide rate limiter, and fetchWithFailover serves
 * repeated queries from a five-minute page cache keyed by the active endpoint URL. When an
 * endpoint keeps failing, the shared failover state counts the failures; past the threshold, the
 * service health-checks the other pool endpoints and switches to the first that returns a
 * parseable body. Each provider record goes through category normalization, playback-source
 * splitting and metadata cleanup, and sync progress and pipeline counters are published as
 * StateFlows for observers.
 */
package com.example.data

import com.example.BuildConfig
import com.example.model.CastMember
import com.example.model.EpisodeItem
import com.example.model.HongniuCatalogPage
import com.example.model.HongniuCategory
import com.example.model.HongniuEndpointHealth
import com.example.model.HongniuFailoverState
import com.example.model.HongniuPipelineMetrics
import com.example.model.HongniuSyncStatus
import com.example.model.MediaContent
import com.example.model.PlaybackSourceOption
import com.example.model.SeriesSeason
import com.example.model.TmdbMatchStatus
import java.io.StringReader
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Multi-endpoint Hongniu JSON/XML catalog client with verified failover, health checks, and pipeline metrics.
 */
object HongniuApiService {

    /**
     * Stamped into providerName on every MediaContent and EpisodeItem that
     * buildNormalizedMediaAndEpisodes builds.
     */
    const val PROVIDER_NAME = "hongniu"

    /**
     * Number of consecutive failed fetches at which fetchWithFailover starts probing other
     * endpoints; it seeds failureThreshold in the initial failover state.
     */
    const val DEFAULT_FAILOVER_THRESHOLD = 3
    const val HELP_CENTER_URL = "https://hongniuzy.com/index.php/help"

    /**
     * Pages are reused for 5 × 60 × 1000 = 300,000 ms. Expiry is checked only when an entry is
     * read, not by a timer.
     */
    private const val PAGE_CACHE_TTL_MS = 5 * 60 * 1000L
    /**
     * fetchCategories reuses the category list for 1,800,000 ms (30 minutes) unless a refresh is
     * forced.
     */
    private const val CATEGORY_CACHE_TTL_MS = 30 * 60 * 1000L
    /**
     * Minimum gap between the starts of two outbound requests, enforced by awaitRateLimitSlot
     * across all callers.
     */
    private const val MIN_REQUEST_INTERVAL_MS = 1_050L

    /**
     * Guards lastOutboundRequestAtMs. The lock is held through the wait, so concurrent callers
     * queue and leave one after another. A timestamp of zero means no request has been made yet,
     * so the first request goes out without delay.
     */
    private val rateLimitMutex = Mutex()
    private var lastOutboundRequestAtMs = 0L

    /**
     * Written by fetchCategories with the latest non-empty list; it stays empty until a category
     * fetch succeeds.
     */
    internal val _categories = MutableStateFlow<List<HongniuCategory>>(emptyList())
    val categories: StateFlow<List<HongniuCategory>> = _categories.asStateFlow()

    /**
     * Replaced with copies by fetchWithFailover (active endpoint, success time, largest reported
     * total, last error) and by updateSyncProgress.
     */
    internal val _syncStatus = MutableStateFlow(HongniuSyncStatus())
    val syncStatus: StateFlow<HongniuSyncStatus> = _syncStatus.asStateFlow()

    /**
     * Cumulative counters across sync pages; this object changes them only through
     * recordPipelinePageOutcome.
     */
    private val _pipelineMetrics = MutableStateFlow(HongniuPipelineMetrics())
    val pipelineMetrics: StateFlow<HongniuPipelineMetrics> = _pipelineMetrics.asStateFlow()

    /**
     * Starts on the primary JSON endpoint with auto failover enabled. fetchWithFailover finds the
     * endpoint to use by activeUrl, not by activeKey, while verifyPrimaryRecovery looks the
     * primary up by its key.
     */
    internal val _failoverState = MutableStateFlow(
        HongniuFailoverState(
            activeKey = "primary_zy2_josn",
            activeLabel = "Primary (hongniuzy2.com at/josn)",
            activeUrl = primaryJsonUrl,
            primaryUrl = primaryJsonUrl,
            backupUrl = backupJsonUrl,
            autoFailoverEnabled = true,
            failureThreshold = DEFAULT_FAILOVER_THRESHOLD
        )
    )
    val failoverState: StateFlow<HongniuFailoverState> = _failoverState.asStateFlow()

    /**
     * Keys have the form activeUrl|cacheKey, so after a switch the old endpoint's pages are not
     * served for the new one. This object only ever overwrites entries; it never removes them.
     */
    internal val pageCache = ConcurrentHashMap<String, CachedPageEntry>()
    /**
     * Serializes the read-increment-write of consecutiveFailures in fetchWithFailover, so two
     * failing calls cannot both read the same count.
     */
    internal val failoverMutex = Mutex()

    /**
     * Volatile, so a list written on an IO thread is visible to the next caller on any thread. It
     * is paired with cachedCategoriesAtMs for the 30-minute TTL.
     */
    @Volatile
    internal var cachedCategories: List<HongniuCategory> = emptyList()

    @Volatile
    internal var cachedCategoriesAtMs: Long = 0L

    /**
     * Created on first use and shared by every request. It keeps up to 16 idle connections for 5
     * minutes, allows 10 s to connect and 15 s between reads, and follows redirects. Its execute
     * call blocks, which is why requests run under Dispatchers.IO.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * One provider endpoint. key identifies it in the failover state and in manual switches, and
     * url is the base that query parameters are appended to. expectedFormat ("JSON" or "XML")
     * decides whether the health check may retry with list parameters.
     */
    data class EndpointSpec(
        val key: String,
        val label: String,
        val url: String,
        val expectedFormat: String
    )

    /**
     * Each URL getter reads its build-config field on every access through readBuildConfigUrl. It
     * falls back to the built-in URL when the field is absent or does not hold an http(s) string.
     */
    val primaryJsonUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_PRIMARY_JSON_URL",
            fallback = "https://www.hongniuzy2.com/api.php/provide/vod/at/josn/"
        )

    val backupJsonUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_BACKUP_JSON_URL",
            fallback = "https://www.hongniuzy3.com/api.php/provide/vod/at/json/"
        )

    val backupJosnUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_BACKUP_JOSN_URL",
            fallback = "https://www.hongniuzy3.com/api.php/provide/vod/at/josn/"
        )

    val hnm3u8JsonUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_HNM3U8_JSON_URL",
            fallback = "https://www.hongniuzy2.com/api.php/provide/vod/from/hnm3u8/at/josn/"
        )

    val generalXmlUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_GENERAL_XML_URL",
            fallback = "https://www.hongniuzy2.com/api.php/provide/vod/at/xml/"
        )

    val hnyunXmlUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_HNYUN_XML_URL",
            fallback = "https://www.hongniuzy2.com/api.php/provide/vod/from/hnyun/at/xml/"
        )

    val hnm3u8XmlUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_HNM3U8_XML_URL",
            fallback = "https://www.hongniuzy2.com/api.php/provide/vod/from/hnm3u8/at/xml/"
        )

    val backupXmlUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_BACKUP_XML_URL",
            fallback = "https://www.hongniuzy3.com/api.php/provide/vod/at/xml/"
        )

    val backupHnyunXmlUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_BACKUP_HNYUN_XML_URL",
            fallback = "https://www.hongniuzy3.com/api.php/provide/vod/from/hnyun/at/xml/"
        )

    val backupHnm3u8XmlUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_BACKUP_HNM3U8_XML_URL",
            fallback = "https://www.hongniuzy3.com/api.php/provide/vod/from/hnm3u8/at/xml/"
        )

    val parserPrimaryUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_PARSER_PRIMARY_URL",
            fallback = "https://www.hnjiexi.com/m3u8/?url="
        )

    val parserBackupUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_PARSER_BACKUP_URL",
            fallback = "https://www.hongniujiexi.com/m3u8/?url="
        )

    val locomotiveBackupUrl: String
        get() = readBuildConfigUrl(
            fieldName = "HONGNIU_LOCOMOTIVE_BACKUP_URL",
            fallback = "http://cj.hongniuzy1.com"
        )

    val neliplayBackendBaseUrl: String
        get() = readBuildConfigUrl(fieldName = "NELIPLAY_CATALOG_API_BASE", fallback = "")

    /** Failover pool used for automatic endpoint switching. */
    fun verifiedFailoverPool(): List<EndpointSpec> = listOf(
        EndpointSpec(
            key = "primary_zy2_josn",
            label = "Primary (hongniuzy2.com at/josn)",
            url = primaryJsonUrl,
            expectedFormat = "JSON"
        ),
        EndpointSpec(
            key = "backup_zy3_json",
            label = "Backup JSON (hongniuzy3.com at/json)",
            url = backupJsonUrl,
            expectedFormat = "JSON"
        ),
        EndpointSpec(
            key = "backup_zy3_josn",
            label = "Backup JOSN (hongniuzy3.com at/josn)",
            url = backupJosnUrl,
            expectedFormat = "JSON"
        ),
        EndpointSpec(
            key = "backup_zy3_xml",
            label = "Backup XML (hongniuzy3.com at/xml)",
            url = backupXmlUrl,
            expectedFormat = "XML"
        )
    )

    /** All configured provider endpoints, including those outside the failover pool. */
    private fun allConfiguredEndpoints(): List<EndpointSpec> = listOf(
        EndpointSpec("primary_zy2_josn", "Primary (hongniuzy2.com at/josn)", primaryJsonUrl, "JSON"),
        EndpointSpec("backup_zy3_json", "Backup JSON (hongniuzy3.com at/json)", backupJsonUrl, "JSON"),
        EndpointSpec("backup_zy3_josn", "Backup JOSN (hongniuzy3.com at/josn)", backupJosnUrl, "JSON"),
        EndpointSpec("hnm3u8_json", "HNM3U8 JSON (hongniuzy2.com)", hnm3u8JsonUrl, "JSON"),
        EndpointSpec("general_xml", "General XML (hongniuzy2.com)", generalXmlUrl, "XML"),
        EndpointSpec("hnyun_xml", "HNYUN XML (hongniuzy2.com)", hnyunXmlUrl, "XML"),
        EndpointSpec("hnm3u8_xml", "HNM3U8 XML (hongniuzy2.com)", hnm3u8XmlUrl, "XML"),
        EndpointSpec("backup_zy3_xml", "Backup XML (hongniuzy3.com)", backupXmlUrl, "XML")
    )

    private fun readBuildConfigUrl(fieldName: String, fallback: String): String {
        return try {
            val field = BuildConfig::class.java.getDeclaredField(fieldName)
            val raw = (field.get(null) as? String)?.trim().orEmpty()
            if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
                raw
            } else {
                fallback
            }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Appends URL-encoded parameters in the map's iteration order, joined to the base with ? or
     * with & when the base already has a query. Example: a base ending in /josn/ with ac=list and
     * pg=1 becomes base?ac=list&pg=1. A space in a search word is encoded as +. An empty map
     * returns the base unchanged.
     */
    internal fun buildQueryUrl(baseUrl: String, params: Map<String, String>): String {
        if (params.isEmpty()) return baseUrl
        val separator = if (baseUrl.contains("?")) "&" else "?"
        val query = params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        return "$baseUrl$separator$query"
    }

    /**
     * Waits out the rest of the 1,050 ms interval, then records the time. Example: last request at
     * 10,000 ms and now 10,400 ms gives elapsed 400, so the caller sleeps 650 ms. The time is
     * recorded after the delay, so the gap is measured between request starts.
     */
    private suspend fun awaitRateLimitSlot() {
        rateLimitMutex.withLock {
            val now = System.currentTimeMillis()
            val elapsed = now - lastOutboundRequestAtMs
            if (lastOutboundRequestAtMs > 0L && elapsed < MIN_REQUEST_INTERVAL_MS) {
                delay(MIN_REQUEST_INTERVAL_MS - elapsed)
            }
            lastOutboundRequestAtMs = System.currentTimeMillis()
        }
    }

    internal fun isSafeHttpUrl(url: String): Boolean {
        val lower = url.trim().lowercase(Locale.US)
        return lower.startsWith("https://") || lower.startsWith("http://")
    }

    /** Rewrites an https:// URL on a Hongniu host to http://; returns null for any other URL. */
    fun buildHttpDowngradeUrl(url: String): String? {
        val trimmed = url.trim()
        if (!trimmed.startsWith("https://", ignoreCase = true)) return null
        // A URI that cannot be parsed, or has no host, gives an empty host; that matches no
        // provider domain, so the method returns null. The check accepts the bare domain or any
        // subdomain of it.
        val host = runCatching { URI(trimmed).host?.lowercase(Locale.US) }.getOrNull().orEmpty()
        val isHnHost = host == "hongniuzy1.com" || host.endsWith(".hongniuzy1.com") ||
            host == "hongniuzy2.com" || host.endsWith(".hongniuzy2.com") ||
            host == "hongniuzy3.com" || host.endsWith(".hongniuzy3.com")
        if (!isHnHost) return null
        return "http://" + trimmed.substring("https://".length)
    }

    /**
     * Result of one GET. httpCode 0 means no HTTP response arrived because an exception was
     * thrown, and the health check treats that as a transport failure worth retrying another way.
     * success also requires a non-blank body.
     */
    internal data class RawHttpOutcome(
        val success: Boolean,
        val httpCode: Int,
        val body: String,
        val responseTimeMs: Long,
        val errorMessage: String = ""
    )

    /**
     * Takes a rate-limit slot, sends one blocking GET and classifies the result. A non-2xx
     * response keeps its code and body, a blank 2xx body counts as a failure, and anything thrown
     * becomes code 0 with the exception message or class name.
     */
    internal suspend fun executeSingleGet(url: String): RawHttpOutcome {
        awaitRateLimitSlot()
        /**
         * Timing starts after the rate-limit wait, so responseTimeMs covers only the network
         * exchange and the body read.
         */
        val startedAt = System.currentTimeMillis()
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) NeliPlay/2.0")
                .header("Accept", "application/json, application/xml, text/xml, */*")
                .get()
                .build()
            // use closes the response once the body has been read into a string, which releases
            // the connection back to the pool.
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val elapsed = System.currentTimeMillis() - startedAt
                if (!response.isSuccessful) {
                    RawHttpOutcome(
                        success = false,
                        httpCode = response.code,
                        body = body,
                        responseTimeMs = elapsed,
                        errorMessage = "HTTP ${response.code}"
                    )
                } else if (body.isBlank()) {
                    RawHttpOutcome(
                        success = false,
                        httpCode = response.code,
                        body = "",
                        responseTimeMs = elapsed,
                        errorMessage = "Empty response body"
                    )
                } else {
                    RawHttpOutcome(
                        success = true,
                        httpCode = response.code,
                        body = body,
                        responseTimeMs = elapsed,
                        errorMessage = ""
                    )
                }
            }
        } catch (e: Exception) {
            RawHttpOutcome(
                success = false,
                httpCode = 0,
                body = "",
                responseTimeMs = System.currentTimeMillis() - startedAt,
                errorMessage = e.localizedMessage ?: e.javaClass.simpleName
            )
        }
    }

    /**
     * Moves the blocking call onto the IO dispatcher; every fetch and health check in this object
     * goes through here.
     */
    internal suspend fun executeRateLimitedGet(url: String): RawHttpOutcome = withContext(Dispatchers.IO) {
        executeSingleGet(url)
    }

    /**
     * Probes an endpoint in up to four steps, each through the rate limiter: the plain URL, then
     * its http form if that threw, then (for JSON endpoints) the URL with ac=list&pg=1, then that
     * URL's http form. Each later step runs only while every earlier attempt failed with code 0,
     * so an HTTP error status stops the retries. The endpoint counts as reachable only if the body
     * also passes the format checks below.
     */
    suspend fun checkSingleEndpointHealth(spec: EndpointSpec): HongniuEndpointHealth = withContext(Dispatchers.IO) {
        val checkedAt = System.currentTimeMillis()
        val primaryProbe = spec.url
        var outcome = executeRateLimitedGet(primaryProbe)

        // Only transport failures are retried over http, and only for https URLs on provider
        // hosts, because buildHttpDowngradeUrl returns null for anything else.
        if (!outcome.success && outcome.httpCode == 0) {
            val downgraded = buildHttpDowngradeUrl(spec.url)
            if (downgraded != null) {
                outcome = executeRateLimitedGet(downgraded)
            }
        }

        // For XML specs probeUrl equals the original URL, so the inner block is skipped.
        if (!outcome.success && outcome.httpCode == 0) {
            val probeUrl = if (spec.expectedFormat.equals("JSON", ignoreCase = true)) {
                buildQueryUrl(primaryProbe, mapOf("ac" to "list", "pg" to "1"))
            } else {
                primaryProbe
            }
            if (probeUrl != primaryProbe) {
                outcome = executeRateLimitedGet(probeUrl)
                if (!outcome.success && outcome.httpCode == 0) {
                    val downgradedProbe = buildHttpDowngradeUrl(probeUrl)
                    if (downgradedProbe != null) {
                        outcome = executeRateLimitedGet(downgradedProbe)
                    }
                }
            }
        }

        // A failed probe reports the code and time of the last attempt made, with an empty format
        // and a total of zero.
        if (!outcome.success) {
            return@withContext HongniuEndpointHealth(
                endpointKey = spec.key,
                label = spec.label,
                url = spec.url,
                reachable = false,
                httpStatus = outcome.httpCode,
                responseTimeMs = outcome.responseTimeMs,
                formatDetected = "",
                totalCatalogCount = 0,
                checkedAtMs = checkedAt,
                errorMessage = outcome.errorMessage
            )
        }

        val body = outcome.body
        // Label for formatDetected, guessed from the body's first characters rather than from a
        // Content-Type header. A body that starts with < but not with <?xml or <rss is labelled
        // text, yet the XML check below still runs on it.
        val contentTypeHint = when {
            body.trimStart().startsWith("{") -> "application/json (inferred)"
            body.trimStart().startsWith("<?xml", ignoreCase = true) || body.trimStart().startsWith("<rss", ignoreCase = true) ->
                "application/xml (inferred)"
            else -> "text (inferred)"
        }

        var leadingField = ""
        var providerTotal = 0
        var parseError: String? = null

        // Format check: JSON must parse as an object, and XML must contain at least one of the
        // listed provider tags; anything else is an error. The provider's reported total comes
        // from the JSON total field or the XML recordcount attribute.
        when {
            body.trimStart().startsWith("{") -> {
                try {
                    val json = JSONObject(body)
                    leadingField = when {
                        json.has("code") -> "code=${json.optInt("code", -1)}"
                        json.has("msg") -> "msg"
                        else -> ""
                    }
                    providerTotal = json.optInt("total", 0)
                    if (leadingField.isBlank() && json.has("list")) {
                        leadingField = "list"
                    }
                } catch (e: Exception) {
                    parseError = "Invalid JSON: ${e.localizedMessage}"
                }
            }
            body.trimStart().startsWith("<", ignoreCase = false) -> {
                leadingField = "xml"
                // Example: recordcount="5120" gives providerTotal 5120; no match, or a value too
                // large for an Int, gives 0.
                val totalMatch = Regex("recordcount=\"(\\d+)\"", RegexOption.IGNORE_CASE).find(body)
                providerTotal = totalMatch?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                if (!body.contains("<rss", ignoreCase = true) && !body.contains("<xml", ignoreCase = true) &&
                    !body.contains("<video", ignoreCase = true) && !body.contains("<ty ", ignoreCase = true)
                ) {
                    parseError = "XML missing expected Hongniu provider tags"
                }
            }
            else -> {
                leadingField = "unknown"
                parseError = "Unsupported response format"
            }
        }

        if (!spec.expectedFormat.equals("JSON", ignoreCase = true) && leadingField == "unknown" && parseError == null) {
            parseError = "Expected JSON provider format"
        }

        // reachable means the body passed the format check, not merely that the HTTP exchange
        // succeeded.
        HongniuEndpointHealth(
            endpointKey = spec.key,
            label = spec.label,
            url = spec.url,
            reachable = parseError == null,
            httpStatus = outcome.httpCode,
            responseTimeMs = outcome.responseTimeMs,
            formatDetected = contentTypeHint,
            totalCatalogCount = providerTotal,
            checkedAtMs = checkedAt,
            errorMessage = parseError ?: ""
        )
    }

    /**
     * Checks all eight configured endpoints one after another rather than in parallel, and every
     * probe also waits for the shared rate limiter.
     */
    suspend fun testAllProviderEndpoints(): List<HongniuEndpointHealth> = withContext(Dispatchers.IO) {
        allConfiguredEndpoints().map { checkSingleEndpointHealth(it) }
    }

    /**
     * fetchWithFailover reads this flag when deciding whether to probe other endpoints. When it is
     * off, failures are still counted but the service never switches.
     */
    fun setAutoFailoverEnabled(enabled: Boolean) {
        _failoverState.value = _failoverState.value.copy(autoFailoverEnabled = enabled)
    }

    /**
     * Accepts any configured endpoint, including ones outside the failover pool, but switches only
     * after a health check succeeds. On success the failure count and last error are cleared, and
     * a log line is placed in front of up to 20 earlier ones. An unknown key or a failed check
     * leaves the state untouched and returns a failure Result.
     */
    suspend fun manualSwitchDomain(endpointKey: String): Result<HongniuEndpointHealth> = withContext(Dispatchers.IO) {
        val endpoint = allConfiguredEndpoints().firstOrNull { it.key == endpointKey }
            ?: return@withContext Result.failure(IllegalArgumentException("Unknown endpoint: $endpointKey"))
        val health = checkSingleEndpointHealth(endpoint)
        if (!health.reachable) {
            Result.failure(IllegalStateException("Endpoint unhealthy: ${health.errorMessage}"))
        } else {
            _failoverState.value = _failoverState.value.copy(
                activeKey = endpoint.key,
                activeLabel = endpoint.label,
                activeUrl = endpoint.url,
                consecutiveFailures = 0,
                lastSwitchAtMs = System.currentTimeMillis(),
                lastError = "",
                failedDomainLogs = listOf("Manual switch to ${endpoint.label}") + _failoverState.value.failedDomainLogs
                    .take(20)
            )
            Result.success(health)
        }
    }

    /**
     * Health-checks the pool entry with key primary_zy2_josn. If the check fails, only the check
     * time and error are recorded and the active endpoint stays as it is. If it passes, the
     * primary becomes active with failures reset and a recovery log entry added.
     */
    suspend fun verifyPrimaryRecovery(): Boolean = withContext(Dispatchers.IO) {
        val primaryEndpoint = verifiedFailoverPool().firstOrNull { it.key == "primary_zy2_josn" } ?: return@withContext false
        val health = checkSingleEndpointHealth(primaryEndpoint)
        if (!health.reachable) {
            _failoverState.value = _failoverState.value.copy(
                lastHealthCheckAtMs = System.currentTimeMillis(),
                lastError = health.errorMessage
            )
            return@withContext false
        }

        val now = System.currentTimeMillis()
        _failoverState.value = _failoverState.value.copy(
            activeKey = primaryEndpoint.key,
            activeLabel = primaryEndpoint.label,
            activeUrl = primaryEndpoint.url,
            consecutiveFailures = 0,
            lastSwitchAtMs = now,
            lastSuccessAtMs = now,
            lastHealthCheckAtMs = now,
            lastError = "",
            failedDomainLogs = listOf("Primary zy2 recovery verified at ${primaryEndpoint.label}") +
                _failoverState.value.failedDomainLogs.take(20)
        )
        true
    }

    /** Whether failover would trigger once this failure is counted on top of [currentFailures]. */
    internal fun evaluateFailoverThresholdReached(
        currentFailures: Int,
        threshold: Int = DEFAULT_FAILOVER_THRESHOLD,
        autoEnabled: Boolean = true
    ): Boolean {
        if (!autoEnabled) return false
        // Example: with threshold 3, currentFailures 2 gives 2 + 1 = 3, which reaches it, while
        // currentFailures 1 does not. A threshold of 0 or 1 is reached on the first failure.
        return (currentFailures + 1) >= threshold
    }

    /**
     * Returns the cached list while it is non-empty and younger than 30 minutes. Otherwise it
     * fetches list page 1 through fetchWithFailover, which has its own five-minute page cache that
     * forceRefresh also bypasses.
     */
    suspend fun fetchCategories(forceRefresh: Boolean = false): List<HongniuCategory> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        if (!forceRefresh && cachedCategories.isNotEmpty() &&
            now - cachedCategoriesAtMs < CATEGORY_CACHE_TTL_MS
        ) {
            return@withContext cachedCategories
        }
        val page = fetchWithFailover(
            queryParams = mapOf("ac" to "list", "pg" to "1"),
            cacheKey = "categories:ac=list:pg=1",
            forceRefresh = forceRefresh
        )
        // An empty result keeps the previous cached list and republishes it. If there was none,
        // the flow keeps whatever it already held, so the returned list can be empty.
        if (page.categories.isNotEmpty()) {
            cachedCategories = page.categories
            cachedCategoriesAtMs = System.currentTimeMillis()
            _categories.value = page.categories
        } else if (cachedCategories.isNotEmpty()) {
            _categories.value = cachedCategories
        }
        _categories.value
    }

    // The catalogue syncs page through full records (videolist), so each title arrives with its
    // poster and play URLs; the page size is sent to the provider.
    suspend fun fetchCatalogPage(
        typeId: Int? = null,
        page: Int = 1,
        pageSize: Int = 100,
        hoursRecent: Int? = null,
        searchKeyword: String? = null,
        forceRefresh: Boolean = false
    ): HongniuCatalogPage = withContext(Dispatchers.IO) {
        // Clamping example: page 0 becomes 1, pageSize 250 becomes 100 and pageSize 0 becomes 1.
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 100)

        val params = mutableMapOf(
            "ac" to "videolist",
            "pg" to safePage.toString(),
            "pagesize" to safePageSize.toString()
        )
        // Non-positive typeId and hoursRecent values, and blank keywords, are left out of the
        // request.
        if (typeId != null && typeId > 0) params["t"] = typeId.toString()
        if (hoursRecent != null && hoursRecent > 0) params["h"] = hoursRecent.toString()
        if (!searchKeyword.isNullOrBlank()) params["wd"] = searchKeyword.trim()

        // Example key: typeId 12, page 2, size 100 and no hours or keyword give
        // videolist_t12_p2_s100_h0_w. The key holds the lower-cased, untrimmed keyword, while the
        // request sends the trimmed keyword.
        val cacheKey = "videolist_t${typeId ?: 0}_p${safePage}_s${safePageSize}_h${hoursRecent ?: 0}_w${searchKeyword.orEmpty().lowercase()}"
        fetchWithFailover(params, cacheKey, forceRefresh)
    }

    // Always asks the provider, so a stored record without sources or episodes gets them.
    suspend fun fetchDetailByProviderId(
        providerVodId: String,
        forceRefresh: Boolean = false
    ): Pair<MediaContent?, List<EpisodeItem>> = withContext(Dispatchers.IO) {
        // Accepts ids with or without the hn_ prefix that buildNormalizedMediaAndEpisodes adds, so
        // hn_123 and 123 both request ids=123. A blank id returns no item and no episodes without
        // making a request.
        val cleanId = providerVodId.removePrefix("hn_").trim()
        if (cleanId.isBlank()) return@withContext Pair(null, emptyList())

        val params = mapOf("ac" to "detail", "ids" to cleanId)
        // Detail results go through the same page cache as listings, so a call within five minutes
        // of an earlier one gets the cached page unless forceRefresh is true.
        val cacheKey = "vod_detail_$cleanId"
        val page = fetchWithFailover(params, cacheKey, forceRefresh)
        val movie = page.items.firstOrNull()
        // Episodes are stored under the prefixed MediaContent id, so the lookup uses the parsed
        // item's id. A title not treated as a series has no entry and gets an empty list.
        val episodes = movie?.let { page.episodesBySeriesId[it.id] }.orEmpty()
        Pair(movie, episodes)
    }

    suspend fun searchProvider(keyword: String, page: Int = 1, pageSize: Int = 40): HongniuCatalogPage {
        val clean = keyword.trim()
        // A blank keyword returns an empty page without calling the provider. Otherwise the search
        // uses a default page size of 40 and never forces a refresh.
        if (clean.isBlank()) return HongniuCatalogPage(items = emptyList())
        return fetchCatalogPage(
            typeId = null,
            page = page,
            pageSize = pageSize,
            hoursRecent = null,
            searchKeyword = clean,
            forceRefresh = false
        )
    }

    /**
     * Central fetch path for every catalogue call. It checks the cache for the active endpoint,
     * makes two attempts against that endpoint and records one failure if both fail. If the
     * threshold is then reached with auto failover on, it health-checks each other pool endpoint
     * and retries once on it, stopping at the first one that returns a parseable page. Success
     * writes the cache, clears the failure count and updates sync status; total failure returns an
     * empty page carrying the last error.
     */
    internal suspend fun fetchWithFailover(
        queryParams: Map<String, String>,
        cacheKey: String,
        forceRefresh: Boolean
    ): HongniuCatalogPage {
        // The active URL is read once, so a switch made by another caller during this call does
        // not change which endpoint these attempts use.
        val primaryKey = _failoverState.value.activeUrl
        val cacheCompositeKey = "$primaryKey|$cacheKey"
        val nowForCache = System.currentTimeMillis()
        // A hit younger than 300,000 ms is returned as a copy marked fromCache; the stored entry
        // is left unchanged.
        if (!forceRefresh) {
            pageCache[cacheCompositeKey]?.let { cached ->
                if (nowForCache - cached.cachedAtMs < PAGE_CACHE_TTL_MS) {
                    return cached.page.copy(fromCache = true)
                }
            }
        }

        val pool = verifiedFailoverPool()
        // Looks for the active URL in the pool, then among all configured endpoints (which covers
        // a manual switch to a non-pool endpoint), and otherwise falls back to the first pool
        // entry.
        val activeEndpoint = pool.firstOrNull { it.url == primaryKey }
            ?: allConfiguredEndpoints().firstOrNull { it.url == primaryKey } ?: pool.first()
        val maxAttempts = 2
        var lastError = "Provider request failed"

        // Both attempts hit the same endpoint, and because each goes through the rate limiter they
        // start at least 1,050 ms apart. A body that downloads but fails to parse counts as a
        // failed attempt, just like an HTTP error.
        for (attempt in 1..maxAttempts) {
            val url = buildQueryUrl(activeEndpoint.url, queryParams)
            val outcome = executeRateLimitedGet(url)
            if (outcome.success) {
                val parsed = parseResponseBody(outcome.body, activeEndpoint.label)
                if (parsed.errorMessage.isBlank()) {
                    pageCache[cacheCompositeKey] = CachedPageEntry(parsed, System.currentTimeMillis())
                    val now = System.currentTimeMillis()
                    _failoverState.value = _failoverState.value.copy(
                        consecutiveFailures = 0,
                        lastSuccessAtMs = now,
                        lastError = ""
                    )
                    // totalProviderCatalogCount only grows: it becomes the larger of its previous
                    // value and this page's reported total.
                    _syncStatus.value = _syncStatus.value.copy(
                        activeEndpointLabel = activeEndpoint.label,
                        activeEndpointUrl = activeEndpoint.url,
                        lastSuccessAtMs = now,
                        totalProviderCatalogCount = maxOf(_syncStatus.value.totalProviderCatalogCount, parsed.totalRecords),
                        lastError = ""
                    )
                    return parsed
                }
                lastError = "${activeEndpoint.label}: ${parsed.errorMessage}"
            } else {
                lastError = "${activeEndpoint.label}: ${outcome.errorMessage}"
            }
        }

        // Records one failure under the lock, trims the log to the newest 20 entries and returns
        // the snapshot from before the increment, whose count and settings feed the test below.
        val current = failoverMutex.withLock {
            val snapshot = _failoverState.value
            val failures = snapshot.consecutiveFailures + 1
            _failoverState.value = snapshot.copy(
                consecutiveFailures = failures,
                lastError = lastError,
                failedDomainLogs = (listOf(
                    "${activeEndpoint.label} fail #$failures: $lastError"
                ) + snapshot.failedDomainLogs).take(20)
            )
            snapshot
        }

        // The threshold is checked against the failure count from before this failure was recorded.
        if (evaluateFailoverThresholdReached(
                current.consecutiveFailures,
                current.failureThreshold,
                current.autoFailoverEnabled
            )
        ) {
            // Tries the other pool endpoints in list order, skipping the one that just failed, and
            // each candidate must first pass a full health check. The state switches to a
            // candidate before its retry. If that retry fails, the loop moves on and may switch
            // again, and the last switch made stays active even when the call ends in failure.
            for (fallback in pool) {
                if (fallback.url == activeEndpoint.url) continue
                val health = checkSingleEndpointHealth(fallback)
                if (!health.reachable) continue

                val now = System.currentTimeMillis()
                _failoverState.value = _failoverState.value.copy(
                    activeKey = fallback.key,
                    activeLabel = fallback.label,
                    activeUrl = fallback.url,
                    consecutiveFailures = 0,
                    lastSwitchAtMs = now,
                    lastSuccessAtMs = now,
                    lastHealthCheckAtMs = now,
                    lastError = "",
                    failedDomainLogs = (listOf("Auto-switched to ${fallback.label}") +
                        _failoverState.value.failedDomainLogs).take(20)
                )

                val retryUrl = buildQueryUrl(fallback.url, queryParams)
                val outcome = executeRateLimitedGet(retryUrl)
                if (outcome.success) {
                    val parsed = parseResponseBody(outcome.body, fallback.label)
                    if (parsed.errorMessage.isBlank()) {
                        // Cached under the fallback's URL, which is now the active one, so the
                        // next call with this cacheKey finds the entry.
                        pageCache["${fallback.url}|$cacheKey"] = CachedPageEntry(parsed, System.currentTimeMillis())
                        _syncStatus.value = _syncStatus.value.copy(
                            activeEndpointLabel = fallback.label,
                            activeEndpointUrl = fallback.url,
                            lastSuccessAtMs = System.currentTimeMillis(),
                            totalProviderCatalogCount = maxOf(_syncStatus.value.totalProviderCatalogCount, parsed.totalRecords),
                            lastError = ""
                        )
                        return parsed
                    }
                }
            }
        }

        // Reached when both attempts failed and the threshold was not reached, auto failover was
        // off, or no fallback produced a page.
        _syncStatus.value = _syncStatus.value.copy(lastError = lastError)
        return HongniuCatalogPage(items = emptyList(), errorMessage = lastError)
    }

    /**
     * Picks a parser from the first non-blank characters: { selects JSON, and <?xml or <rss
     * selects XML. Anything else, such as a body starting with <html, becomes an error page, which
     * fetchWithFailover counts as a failed attempt.
     */
    private fun parseResponseBody(body: String, sourceLabel: String): HongniuCatalogPage {
        val trimmed = body.trimStart()
        return when {
            trimmed.startsWith("{") -> parseJsonCatalogResponse(body, sourceLabel)
            trimmed.startsWith("<?xml", ignoreCase = true) || trimmed.startsWith("<rss", ignoreCase = true) ->
                parseXmlCatalogResponse(body, sourceLabel)
            else -> HongniuCatalogPage(items = emptyList(), errorMessage = "Unrecognized non-API payload")
        }
    }

    /**
     * Folds one page's results into the running metrics. Per-page counts (received, parsed,
     * rejected, duplicates, saved, updated) are added, reported totals keep their maximum, and the
     * catalogue, unmatched and source counts are overwritten with the caller's latest values.
     */
    fun recordPipelinePageOutcome(
        page: HongniuCatalogPage,
        savedNew: Int,
        updated: Int,
        duplicates: Int,
        catalogTotal: Int,
        unmatchedTmdb: Int,
        withSources: Int,
        withoutSources: Int,
        syncMode: String,
        failedPageNumber: Int? = null
    ) {
        val current = _pipelineMetrics.value
        // Rejection reasons are summed per key; for example, an existing missing_title count of 3
        // plus 2 from this page gives 5.
        val reasons = current.rejectedReasons.toMutableMap()
        page.rejectedReasons.forEach { (key, value) ->
            reasons[key] = (reasons[key] ?: 0) + value
        }
        // A failed page is added to failedPages once. A successful page removes its own number, so
        // a retried page leaves the list as soon as it succeeds.
        val failedPages = if (failedPageNumber != null) {
            (current.failedPages + failedPageNumber).distinct()
        } else {
            current.failedPages.filter { it != page.page }
        }
        // lastPageFetched advances only on a success with syncMode "all": previous 4 and page 6
        // gives 6, while any other mode or a failure keeps 4. apiPagesFetched likewise counts only
        // successes.
        _pipelineMetrics.value = current.copy(
            apiTotalReported = maxOf(current.apiTotalReported, page.totalRecords),
            apiPageCount = maxOf(current.apiPageCount, page.pageCount),
            apiPagesFetched = if (failedPageNumber != null) current.apiPagesFetched else current.apiPagesFetched + 1,
            lastPageFetched = if (failedPageNumber != null) current.lastPageFetched else maxOf(current.lastPageFetched,
                page.page
            ).takeIf { syncMode == "all" } ?: current.lastPageFetched,
            recordsReceived = current.recordsReceived + page.rawReceivedCount,
            recordsParsed = current.recordsParsed + page.items.size,
            recordsRejected = current.recordsRejected + page.rejectedCount,
            rejectedReasons = reasons,
            recordsDuplicates = current.recordsDuplicates + duplicates,
            recordsSavedNew = current.recordsSavedNew + savedNew,
            recordsUpdated = current.recordsUpdated + updated,
            catalogTotalCount = catalogTotal,
            unmatchedTmdbCount = unmatchedTmdb,
            withPlaybackSourcesCount = withSources,
            withoutPlaybackSourcesCount = withoutSources,
            failedPages = failedPages,
            lastSyncMode = syncMode
        )
    }

    /**
     * A null importedCount or error keeps the previous value. Finishing (isSyncing false) with a
     * null or blank error sets lastSuccessAtMs to the current time, and a blank error also
     * replaces lastError, clearing it.
     */
    fun updateSyncProgress(isSyncing: Boolean, importedCount: Int? = null, error: String? = null) {
        val current = _syncStatus.value
        _syncStatus.value = current.copy(
            isSyncing = isSyncing,
            importedCount = importedCount ?: current.importedCount,
            lastError = error ?: current.lastError,
            lastSuccessAtMs = if (!isSyncing && error.isNullOrBlank()) System.currentTimeMillis() else current.lastSuccessAtMs
        )
    }

    /**
     * code defaults to 1, and any other code counts as an error only when there is no list array,
     * so a page that has a list is parsed whatever its code. Example: {"code":0} with no msg
     * yields the error text Provider code=0. Any exception while parsing, including a body that is
     * not a JSON object, gives an Invalid JSON error page.
     */
    fun parseJsonCatalogResponse(rawJson: String, sourceLabel: String = "Primary JSON"): HongniuCatalogPage {
        return try {
            val root = JSONObject(rawJson)
            val code = root.optInt("code", 1)
            if (code != 1 && !root.has("list")) {
                val msg = root.optString("msg", "Provider code=$code")
                return HongniuCatalogPage(items = emptyList(), errorMessage = msg)
            }

            // Paging fields default to page 1 of 1, limit 20 and total 0 when absent.
            val page = root.optInt("page", 1)
            val pageCount = root.optInt("pagecount", 1)
            val pageSize = root.optInt("limit", 20)
            val totalRecords = root.optInt("total", 0)

            val categories = mutableListOf<HongniuCategory>()
            // Categories are kept only when they have a positive type_id and a non-blank name, and
            // each passes through normalizeCategory.
            val classArray = root.optJSONArray("class")
            if (classArray != null) {
                for (i in 0 until classArray.length()) {
                    val obj = classArray.optJSONObject(i) ?: continue
                    val typeId = obj.optInt("type_id", 0)
                    val typeName = obj.optString("type_name", "").trim()
                    if (typeId > 0 && typeName.isNotBlank()) {
                        categories.add(normalizeCategory(typeId, typeName))
                    }
                }
            }

            val items = mutableListOf<MediaContent>()
            val episodesMap = mutableMapOf<String, List<EpisodeItem>>()
            val listArray = root.optJSONArray("list")
            // rawReceived counts every list element before filtering, so for each page
            // rawReceivedCount equals the number of items plus rejectedCount.
            val rawReceived = listArray?.length() ?: 0
            var invalidCount = 0
            val rejectedReasons = mutableMapOf<String, Int>()
            if (listArray != null) {
                for (i in 0 until listArray.length()) {
                    val obj = listArray.optJSONObject(i)
                    if (obj == null) {
                        invalidCount++
                        rejectedReasons["malformed_item"] = (rejectedReasons["malformed_item"] ?: 0) + 1
                        continue
                    }
                    // Each rejected record increments invalidCount and the count for its reason; a
                    // null reason from the converter is filed as invalid_record.
                    val (converted, rejectReason) = convertJsonVodItemWithReason(obj)
                    if (converted == null) {
                        invalidCount++
                        val reason = rejectReason ?: "invalid_record"
                        rejectedReasons[reason] = (rejectedReasons[reason] ?: 0) + 1
                        continue
                    }
                    items.add(converted.first)
                    val eps = converted.second
                    if (eps.isNotEmpty()) {
                        episodesMap[converted.first.id] = eps
                    }
                }
            }

            HongniuCatalogPage(
                items = items,
                episodesBySeriesId = episodesMap,
                categories = categories,
                page = page,
                pageCount = pageCount,
                pageSize = pageSize,
                totalRecords = totalRecords,
                rawReceivedCount = rawReceived,
                rejectedCount = invalidCount,
                rejectedReasons = rejectedReasons,
                sourceEndpoint = sourceLabel
            )
        } catch (e: Exception) {
            HongniuCatalogPage(items = emptyList(), errorMessage = "Invalid JSON: ${e.localizedMessage}")
        }
    }

    /**
     * Returns either the built item with its episodes and a null reason, or null with the first
     * failing reason. The checks run in this order: missing_vod_id, missing_title,
     * adult_policy_excluded, sports_category_removed.
     */
    private fun convertJsonVodItemWithReason(obj: JSONObject): Pair<Pair<MediaContent, List<EpisodeItem>>?, String?> {
        // vod_id is read as text first and, if that is blank, as a positive number; a zero or
        // negative number leaves it blank.
        val providerVodId = obj.optString("vod_id", "").trim().ifBlank {
            obj.optLong("vod_id", 0L).takeIf { it > 0L }?.toString().orEmpty()
        }
        val vodName = obj.optString("vod_name", "").trim()
        if (providerVodId.isBlank()) return null to "missing_vod_id"
        if (vodName.isBlank()) return null to "missing_title"

        val typeId = obj.optInt("type_id", 0)
        val typeId1 = obj.optInt("type_id_1", 0)
        val typeName = obj.optString("type_name", "").trim()
        // type_id_1 is passed as the parent id, which normalizeCategory uses only in its final
        // keyword inference.
        val category = normalizeCategory(typeId, typeName, typeId1)
        if (category.isAdultExcluded) return null to "adult_policy_excluded"
        if (category.contentType == "sports_vod") return null to "sports_category_removed"

        val vodSub = obj.optString("vod_sub", "").trim()
        val vodPic = sanitizeHttpUrl(obj.optString("vod_pic", "").trim())
        // The year keeps the first four digits found anywhere in the text, so surrounding
        // characters are dropped, and a value with fewer digits stays shorter.
        val vodYear = obj.optString("vod_year", "").trim().filter { it.isDigit() }.take(4)
        val vodArea = normalizeRegionLabel(obj.optString("vod_area", "").trim())
        val vodLang = normalizeLanguageLabel(obj.optString("vod_lang", "").trim())
        val vodActor = obj.optString("vod_actor", "").trim()
        val vodDirector = obj.optString("vod_director", "").trim()
        // The description falls back to vod_blurb when vod_content is blank, and then has its
        // markup stripped.
        val vodContent = obj.optString("vod_content", "").ifBlank { obj.optString("vod_blurb", "") }
        val vodContentClean = stripHtmlTags(vodContent)
        val vodRemarks = obj.optString("vod_remarks", "").trim()
        val vodDuration = obj.optString("vod_duration", "").trim()
        val vodClass = obj.optString("vod_class", "").trim()
        val vodScore = obj.optString("vod_score", "").trim().ifBlank { obj.optString("vod_douban_score", "").trim() }
        val vodTime = obj.optString("vod_time", "").trim()
        val playFrom = obj.optString("vod_play_from", "").trim()
        // A missing or blank play note defaults to $$$, the separator between sources in
        // vod_play_from and vod_play_url.
        val playNote = obj.optString("vod_play_note", "\$\$\$").ifBlank { "\$\$\$" }
        val playUrl = obj.optString("vod_play_url", "").trim()

        return buildNormalizedMediaAndEpisodes(
            providerVodId = providerVodId,
            vodName = vodName,
            vodSub = vodSub,
            category = category,
            vodPic = vodPic,
            vodYear = vodYear,
            vodArea = vodArea,
            vodLang = vodLang,
            vodActor = vodActor,
            vodDirector = vodDirector,
            vodContent = vodContentClean,
            vodRemarks = vodRemarks,
            vodDuration = vodDuration,
            vodClass = vodClass,
            vodScore = vodScore,
            vodTime = vodTime,
            playFrom = playFrom,
            playNote = playNote,
            playUrl = playUrl
        ) to null
    }

    /**
     * Walks the XML with a pull parser as a state machine. Attributes of <list> give paging, <ty
     * id> elements inside <class> give categories, and each <video> block collects fields that
     * become an item when the block closes. Records lacking an id or name, or in an excluded or
     * sports category, are dropped without being counted as rejections. Any parser exception
     * yields an Invalid XML error page.
     */
    fun parseXmlCatalogResponse(rawXml: String, sourceLabel: String = "XML"): HongniuCatalogPage {
        return try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            parser.setInput(StringReader(rawXml))

            var page = 1
            var pageCount = 1
            var pageSize = 20
            var totalRecords = 0
            var eventType = parser.eventType
            // Name of the most recently opened element. It is cleared at every end tag, so text
            // that follows a closing child inside <video> is ignored.
            var currentTag = ""
            var inVideo = false
            var inCategoryList = false
            var categoryTypeId = 0

            var vodId = ""
            var vodName = ""
            var vodPic = ""
            var vodYear = ""
            var vodArea = ""
            var vodLang = ""
            var vodActor = ""
            var vodDirector = ""
            var vodContent = ""
            var vodRemarks = ""
            var vodTime = ""
            var typeId = 0
            var typeName = ""

            val categories = mutableListOf<HongniuCategory>()
            val items = mutableListOf<MediaContent>()
            val episodesMap = mutableMapOf<String, List<EpisodeItem>>()
            // Playback text for each dd flag. mutableMapOf keeps insertion order, so joining the
            // keys and the values later keeps each flag aligned with its URLs.
            val rawEpisodeMap = mutableMapOf<String, StringBuilder>()

            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = parser.name?.lowercase(Locale.US)

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Tag names are lower-cased, so matching ignores letter case in the feed.
                        currentTag = tagName ?: ""
                        when (currentTag) {
                            "list" -> {
                                page = parser.getAttributeValue(null, "page")?.toIntOrNull() ?: 1
                                pageCount = parser.getAttributeValue(null, "pagecount")?.toIntOrNull() ?: 1
                                pageSize = parser.getAttributeValue(null, "pagesize")?.toIntOrNull() ?: 20
                                totalRecords = parser.getAttributeValue(null, "recordcount")?.toIntOrNull() ?: 0
                            }
                            "class" -> inCategoryList = true
                            "ty" -> categoryTypeId = parser.getAttributeValue(null, "id")?.toIntOrNull() ?: 0
                            "video" -> {
                                // Every per-video field is reset at each opening <video>, so no
                                // value carries over from the previous record.
                                inVideo = true
                                vodId = ""
                                vodName = ""
                                vodPic = ""
                                vodYear = ""
                                vodArea = ""
                                vodLang = ""
                                vodActor = ""
                                vodDirector = ""
                                vodContent = ""
                                vodRemarks = ""
                                vodTime = ""
                                typeId = 0
                                typeName = ""
                                rawEpisodeMap.clear()
                            }
                            "dd" -> {
                                // The flag is folded into currentTag; for example, dd with flag
                                // hnm3u8 becomes dd:hnm3u8, so the text handler knows which source
                                // the URLs belong to.
                                val flag = parser.getAttributeValue(null, "flag")?.trim().orEmpty()
                                currentTag = "dd:$flag"
                            }
                        }
                    }
                    XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                        val text = parser.text?.trim().orEmpty()
                        // Whitespace-only text between elements is skipped. This branch must
                        // advance the parser itself, because continue bypasses the next() call at
                        // the end of the loop.
                        if (text.isEmpty()) {
                            eventType = parser.next()
                            continue
                        }
                        when {
                            // Category text is taken only inside <class> and only after a <ty>
                            // with a positive id. The id is not reset between entries.
                            inCategoryList && currentTag == "ty" && categoryTypeId > 0 -> {
                                categories.add(normalizeCategory(categoryTypeId, text))
                            }
                            inVideo -> {
                                when {
                                    currentTag == "id" -> vodId = text
                                    currentTag == "name" -> vodName = text
                                    currentTag == "type" -> typeName = text
                                    currentTag == "tid" -> typeId = text.toIntOrNull() ?: 0
                                    currentTag == "pic" -> vodPic = sanitizeHttpUrl(text)
                                    currentTag == "lang" -> vodLang = normalizeLanguageLabel(text)
                                    currentTag == "area" -> vodArea = normalizeRegionLabel(text)
                                    currentTag == "year" -> vodYear = text.filter { it.isDigit() }.take(4)
                                    currentTag == "actor" -> vodActor = text
                                    currentTag == "director" -> vodDirector = text
                                    currentTag == "des" -> vodContent = stripHtmlTags(text)
                                    currentTag == "note" -> vodRemarks = text
                                    currentTag == "last" -> vodTime = text
                                    currentTag.startsWith("dd:") -> {
                                        // A dd without a flag is filed under default, and text
                                        // from several events with the same flag is appended to
                                        // one builder.
                                        val flag = currentTag.substringAfter("dd:").ifBlank { "default" }
                                        rawEpisodeMap.getOrPut(flag) { StringBuilder() }.append(text)
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        val endName = parser.name?.lowercase(Locale.US)
                        if (endName == "class") inCategoryList = false
                        // Builds the item at the closing tag, applying the same exclusions as the
                        // JSON converter.
                        if (endName == "video" && inVideo) {
                            inVideo = false
                            val category = normalizeCategory(typeId, typeName)
                            if (vodId.isNotBlank() && vodName.isNotBlank() && !category.isAdultExcluded &&
                                category.contentType != "sports_vod"
                            ) {
                                // Rebuilds the JSON layout. The flags joined by $$$ become
                                // playFrom and their URL lists joined by $$$ become playUrl,
                                // matched by position. The note is fixed to $$$ so that
                                // parsePlaybackSourcesAndEpisodes splits both the same way.
                                val playFrom = rawEpisodeMap.keys.joinToString("\$\$\$")
                                val playUrl = rawEpisodeMap.values.joinToString("\$\$\$")
                                val converted = buildNormalizedMediaAndEpisodes(
                                    providerVodId = vodId,
                                    vodName = vodName,
                                    vodSub = "",
                                    category = category,
                                    vodPic = vodPic,
                                    vodYear = vodYear,
                                    vodArea = vodArea,
                                    vodLang = vodLang,
                                    vodActor = vodActor,
                                    vodDirector = vodDirector,
                                    vodContent = vodContent,
                                    vodRemarks = vodRemarks,
                                    vodDuration = "",
                                    vodClass = "",
                                    vodScore = "",
                                    vodTime = vodTime,
                                    playFrom = playFrom,
                                    playNote = "\$\$\$",
                                    playUrl = playUrl
                                )
                                items.add(converted.first)
                                if (converted.second.isNotEmpty()) {
                                    episodesMap[converted.first.id] = converted.second
                                }
                            }
                        }
                        currentTag = ""
                    }
                }
                eventType = parser.next()
            }

            HongniuCatalogPage(
                items = items,
                episodesBySeriesId = episodesMap,
                categories = categories,
                page = page,
                pageCount = pageCount,
                pageSize = pageSize,
                totalRecords = totalRecords,
                sourceEndpoint = sourceLabel
            )
        } catch (e: Exception) {
            HongniuCatalogPage(items = emptyList(), errorMessage = "Invalid XML: ${e.localizedMessage}")
        }
    }

    /**
     * Splits the provider's play fields into source options and per-episode entries. playFrom
     * names one source per $$$-separated segment of playUrl, and each segment lists label$url
     * entries separated by # or line breaks. Episodes are matched across sources by position: if
     * one source lists three entries and another two, episodes 1 and 2 get two options each and
     * episode 3 gets one. A blank playUrl returns two empty lists.
     */
    fun parsePlaybackSourcesAndEpisodes(
        playFromRaw: String,
        playUrlRaw: String,
        playNoteRaw: String = "\$\$\$"
    ): Pair<List<PlaybackSourceOption>, List<ParsedProviderEpisode>> {
        if (playUrlRaw.isBlank()) {
            return emptyList<PlaybackSourceOption>() to emptyList<ParsedProviderEpisode>()
        }

        val note = playNoteRaw.ifBlank { "\$\$\$" }
        // Source names are split on the note, otherwise on commas. A single name stays whole, and
        // a blank one becomes default.
        val fromParts = when {
            playFromRaw.contains(note) -> playFromRaw.split(note).map { it.trim() }
            playFromRaw.contains(",") -> playFromRaw.split(",").map { it.trim() }
            else -> listOf(playFromRaw.trim().ifBlank { "default" })
        }

        // When the note does not occur, the whole play URL is one segment belonging to the first
        // source.
        val segments = when {
            playUrlRaw.contains(note) -> playUrlRaw.split(note)
            else -> listOf(playUrlRaw)
        }

        // Keyed by episode position; each entry holds the raw label and that episode's sources.
        val episodeBuckets = linkedMapOf<Int, Pair<String, MutableList<PlaybackSourceOption>>>()
        val allSources = mutableListOf<PlaybackSourceOption>()

        // A segment with no matching name, or with a blank one, is named source_ followed by its
        // 1-based position.
        segments.forEachIndexed { segmentIndex, segment ->
            val providerTag = fromParts.getOrElse(segmentIndex) { "source_${segmentIndex + 1}" }.ifBlank {
                "source_${segmentIndex + 1}"
            }
            segment.split(Regex("[#\\r\\n]+"))
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .forEachIndexed { episodeOffset, rawEpisode ->
                    val episodeNumber = episodeOffset + 1
                    // A $ after the first character separates the label from the URL. A leading $
                    // gives a default label with the rest as the URL, and an entry with no $ is
                    // used whole as the URL with the label Episode n.
                    val dollarIndex = rawEpisode.indexOf('$')
                    val label = if (dollarIndex > 0) {
                        rawEpisode.substring(0, dollarIndex).trim()
                    } else {
                        "Episode $episodeNumber"
                    }
                    val urlPart = if (dollarIndex >= 0) {
                        rawEpisode.substring(dollarIndex + 1).trim()
                    } else {
                        rawEpisode.trim()
                    }
                    val cleanUrl = sanitizeHttpUrl(urlPart)
                    // Entries whose URL is not http(s) are dropped but still use up their
                    // position, so numbering follows the original order.
                    if (cleanUrl.isBlank()) return@forEachIndexed

                    val option = buildPlaybackSourceOption(providerTag, cleanUrl)
                    // The bucket's label comes from whichever source first filled that position.
                    // Within an episode, a repeated stream URL is kept only once.
                    val bucket = episodeBuckets.getOrPut(episodeOffset) { label to mutableListOf() }
                    if (bucket.second.none { it.streamUrl == option.streamUrl }) {
                        bucket.second.add(option)
                    }
                    // The title-level source list takes only each source's first entry, once per
                    // source name ignoring case.
                    if (episodeOffset == 0 && allSources.none { it.sourceName.equals(option.sourceName, ignoreCase = true) }) {
                        allSources.add(option)
                    }
                }
        }

        val sortedSources = sortSourcesPreferDirectHls(allSources)
        // Bucket keys are 0-based offsets; episodes are numbered from 1 and their labels are
        // normalized.
        val episodes = episodeBuckets.map { (episodeOffset, labelAndSources) ->
            val (label, sources) = labelAndSources
            ParsedProviderEpisode(
                episodeIndex = episodeOffset + 1,
                label = normalizeEpisodeLabel(label, episodeOffset + 1),
                sources = sortSourcesPreferDirectHls(sources)
            )
        }
        return sortedSources to episodes
    }

    /**
     * Classifies a stream by the extension of the URL path, ignoring the query. .m3u8, or a source
     * name containing m3u8, gives hls; .mp4 gives mp4, .mpd gives dash, and anything else gives
     * embed. Only hls, mp4 and dash count as directly playable. For hls and embed, the URL-encoded
     * stream is appended to each configured parser prefix; other formats get empty parser URLs.
     */
    private fun buildPlaybackSourceOption(sourceName: String, url: String): PlaybackSourceOption {
        val lower = sourceName.lowercase(Locale.US)
        val urlLower = url.substringBefore("?").lowercase(Locale.US)
        val format = when {
            urlLower.endsWith(".m3u8") || lower.contains("m3u8") -> "hls"
            urlLower.endsWith(".mp4") -> "mp4"
            urlLower.endsWith(".mpd") -> "dash"
            else -> "embed"
        }
        val isDirect = format == "hls" || format == "mp4" || format == "dash"
        // Two known source names get fixed labels. Other sources are labelled by format when
        // directly playable, and otherwise by the upper-cased source name.
        val label = when {
            lower == "hnm3u8" -> "Server 1 (HD)"
            lower == "hnyun" -> "Server 2 (Cloud)"
            isDirect -> "Server (${format.uppercase(Locale.US)})"
            else -> "Server (${sourceName.uppercase(Locale.US)})"
        }
        val encoded = URLEncoder.encode(url, "UTF-8")
        val parserPrimary = if ((format == "hls" || format == "embed") && parserPrimaryUrl.isNotBlank()) {
            "$parserPrimaryUrl$encoded"
        } else {
            ""
        }
        val parserBackup = if ((format == "hls" || format == "embed") && parserBackupUrl.isNotBlank()) {
            "$parserBackupUrl$encoded"
        } else {
            ""
        }
        return PlaybackSourceOption(
            sourceName = sourceName,
            label = label,
            streamUrl = url,
            format = format,
            isDirectPlayable = isDirect,
            parserUrl = parserPrimary,
            backupParserUrl = parserBackup,
        )
    }

    // The source a title or an episode plays: a direct stream first, then HLS, then the provider's
    // own hnm3u8; among equals the listed order stays.
    internal val preferredSourceOrder = Hnm3u8First(HlsFirst(DirectPlayableFirst()))

    /**
     * Orders directly playable sources first, then by format rank (hls 4, mp4 3, dash 2, other 1),
     * then by source name in reverse alphabetical order. For two direct HLS sources, hnyun
     * therefore comes before hnm3u8.
     */
    private fun sortSourcesPreferDirectHls(sources: List<PlaybackSourceOption>): List<PlaybackSourceOption> {
        return sources.sortedWith(
            compareByDescending<PlaybackSourceOption> { it.isDirectPlayable }
                .thenByDescending {
                    when (it.format) {
                        "hls" -> 4
                        "mp4" -> 3
                        "dash" -> 2
                        else -> 1
                    }
                }
                .thenByDescending { it.sourceName }
        )
    }

    /**
     * Builds the stored title and its episodes from normalized provider fields; both parsers end
     * here. The id is hn_ plus the provider id, and episode ids extend it, so repeated syncs of
     * the same record produce the same ids.
     */
    private fun buildNormalizedMediaAndEpisodes(
        providerVodId: String,
        vodName: String,
        vodSub: String,
        category: HongniuCategory,
        vodPic: String,
        vodYear: String,
        vodArea: String,
        vodLang: String,
        vodActor: String,
        vodDirector: String,
        vodContent: String,
        vodRemarks: String,
        vodDuration: String,
        vodClass: String,
        vodScore: String,
        vodTime: String,
        playFrom: String,
        playNote: String,
        playUrl: String
    ): Pair<MediaContent, List<EpisodeItem>> {
        val stableId = "hn_$providerVodId"
        val (sources, parsedEpisodes) = parsePlaybackSourcesAndEpisodes(playFrom, playUrl, playNote)
        // A title is a series when any of these holds: it has more than one parsed episode; its
        // content type is series, short_drama or variety; it is anime other than type 20; or its
        // remarks contain either of two characters checked here. Example: a type 1 record with one
        // entry and the remark HD is a movie.
        val isSeries = parsedEpisodes.size > 1 ||
            category.contentType in setOf("series", "short_drama", "variety") ||
            (category.contentType == "anime" && category.typeId != 20) ||
            vodRemarks.contains("集") || vodRemarks.contains("期")

        // The hero source is the one ranked first by preferredSourceOrder. A title with no usable
        // source gets null, and therefore an empty stream URL and isAvailable false.
        val heroSource = sources.minWithOrNull(preferredSourceOrder)
        val displayTitle = extractPreferredDisplayTitle(vodName, vodSub)
        val actors = parseActorsToCast(vodActor, stableId)
        val genres = buildGenreList(category, vodClass, isSeries)
        val genreLabel = genres.firstOrNull() ?: category.normalizedName
        val ratingValue = vodScore.toDoubleOrNull()?.takeIf { it > 0.0 }
        // Scores above zero are shown with one decimal, so 7 becomes 7.0 and 8.56 becomes 8.6.
        // Zero, negative or non-numeric scores give empty text.
        val ratingText = ratingValue?.let { String.format(Locale.US, "%.1f", it) }.orEmpty()
        val updatedAt = parseProviderTimestamp(vodTime)
        val nowMs = System.currentTimeMillis()
        // New means a parsed update time within the last 72 hours (259,200,000 ms). mature_romance
        // titles are never new or featured.
        val isNew = category.contentType != "mature_romance" &&
            updatedAt > 0L && nowMs - updatedAt < 72 * 60 * 60 * 1000L
        // Featured requires a poster and a directly playable hero source.
        val isFeatured = category.contentType != "mature_romance" && vodPic.isNotBlank() &&
            heroSource?.isDirectPlayable == true
        val heroStreamNotBlank = heroSource?.streamUrl?.isNotBlank() == true

        // Episodes are built only for series with parsed entries, all in season 1. Each episode
        // takes its best source by preferredSourceOrder. qualityLabel shows m3u8 for HLS or when
        // there is no source, and the format otherwise. runtime uses the digits of vod_duration,
        // or 45 when there are none.
        val episodeItems = if (isSeries && parsedEpisodes.isNotEmpty()) {
            parsedEpisodes.map { parsed ->
                val source = parsed.sources.minWithOrNull(preferredSourceOrder)
                EpisodeItem(
                    id = "${stableId}_s1e${parsed.episodeIndex}",
                    seriesId = stableId,
                    seasonNumber = 1,
                    episodeNumber = parsed.episodeIndex,
                    title = parsed.label,
                    description = vodContent.take(180),
                    thumbnailUrl = vodPic,
                    streamUrl = source?.streamUrl.orEmpty(),
                    qualityLabel = source?.format?.takeIf { it != "hls" } ?: "m3u8",
                    runtime = vodDuration.filter { it.isDigit() }.toIntOrNull() ?: 45,
                    releaseDate = vodYear,
                    isAvailable = source?.streamUrl?.isNotBlank() == true,
                    isFree = true,
                    backendBaseUrl = source?.streamUrl.orEmpty(),
                    isSynced = source?.streamUrl?.isNotBlank() == true,
                    playbackSources = parsed.sources,
                    providerVodId = providerVodId,
                    providerName = PROVIDER_NAME
                )
            }
        } else {
            emptyList()
        }

        // A series always gets exactly one Season 1, whose episode count is at least 1 even when
        // no episodes were parsed.
        val seasons = if (isSeries) {
            listOf(
                SeriesSeason(
                    seasonNumber = 1,
                    name = "Season 1",
                    episodeCount = episodeItems.size.coerceAtLeast(1),
                    airDate = vodYear,
                    posterPath = vodPic
                )
            )
        } else {
            emptyList()
        }

        // When vod_duration contains digits, they are read as minutes: 95 becomes 1h 35m and 45
        // becomes 45m. Digits that amount to 0 fall back to remark normalization. A blank duration
        // uses the remarks; failing that, series show an episode count and movies show HD.
        val durationLabel = when {
            vodDuration.isNotBlank() && vodDuration.any { it.isDigit() } -> {
                val minutes = vodDuration.filter { it.isDigit() }.toIntOrNull() ?: 0
                if (minutes >= 60) {
                    "${minutes / 60}h ${minutes % 60}m"
                } else if (minutes > 0) {
                    "${minutes}m"
                } else {
                    "${com.example.data.TitleTranslationService.normalizeEnglishRemark(vodDuration,
                        isSeries,
                        episodeItems.size
                    )}"
                }
            }
            vodRemarks.isNotBlank() -> com.example.data.TitleTranslationService.normalizeEnglishRemark(
                vodRemarks,
                isSeries,
                episodeItems.size
            )
            isSeries -> "${episodeItems.size.coerceAtLeast(1)} Eps"
            else -> "HD"
        }

        // Blank provider fields for director, production, language and year are replaced with
        // fixed defaults, and an empty synopsis is generated from the title, year and category.
        // Rating is 18+ for mature_romance and otherwise the score text or a fixed default. Every
        // item starts with tmdbMatchStatus UNMATCHED and its lookup time set to now.
        val content = MediaContent(
            id = stableId,
            title = displayTitle,
            type = if (isSeries) "series" else "movie",
            posterUrl = vodPic,
            backdropUrl = vodPic,
            streamUrl = heroSource?.streamUrl.orEmpty(),
            streamFormat = heroSource?.format ?: "hls",
            genre = genreLabel,
            subGenres = genres,
            duration = durationLabel,
            rating = if (category.contentType == "mature_romance") "18+" else ratingText.ifBlank { "7.4" },
            director = vodDirector.ifBlank { "International Cinema" },
            production = vodArea.ifBlank { "International" },
            originalLanguage = vodLang.ifBlank { "zh" },
            releaseYear = vodYear.ifBlank { "2025" },
            originalTitle = vodName,
            synopsis = vodContent.ifBlank {
                "Watch $displayTitle (${vodYear.ifBlank { "Latest" }}) in ${category.normalizedName}."
            },
            cast = actors,
            seasons = seasons,
            seasonCount = seasons.size,
            episodeCount = episodeItems.size,
            isNewRelease = isNew,
            isAvailable = heroStreamNotBlank,
            featured = isFeatured,
            isFree = true,
            productionCountries = if (vodArea.isNotBlank()) listOf(vodArea) else emptyList(),
            createdAt = if (updatedAt > 0L) updatedAt else nowMs,
            isPlayable = heroStreamNotBlank,
            providerId = providerVodId,
            providerName = PROVIDER_NAME,
            providerCategoryId = category.typeId,
            providerCategoryLabel = category.providerName,
            providerVodSub = vodSub,
            contentType = category.contentType,
            playbackSources = sources,
            tmdbMatchStatus = TmdbMatchStatus.UNMATCHED,
            tmdbLookupAtMs = nowMs,
            providerUpdatedAt = updatedAt,
            providerRemarks = vodRemarks
        )

        return content to episodeItems
    }

    /**
     * Maps a provider type id and name to a category with a display name and a content type. Order
     * matters: the mature check runs first, then the adult exclusion, then the fixed table, then
     * the id ranges, and last a keyword inference from the name and parent id. Only the adult
     * branch passes isAdultExcluded true, which makes both parsers drop the record.
     */
    fun normalizeCategory(typeId: Int, rawName: String, parentTypeId: Int = 0): HongniuCategory {
        val name = rawName.trim()
        // Triggered by id 21 or a name keyword. Records in this category stay included, but other
        // code labels them 18+ and keeps them out of new and featured.
        if (typeId == 21 || name.contains("伦理")) {
            return HongniuCategory(
                typeId = typeId,
                providerName = name.ifBlank { "伦理片" },
                normalizedName = "Erotic Romance (18+)",
                contentType = "mature_romance",
                isAdultExcluded = false
            )
        }
        if (typeId == 50 || name.contains("擦边") || name.contains("福利") || name.contains("成人")) {
            return HongniuCategory(typeId, name, "Restricted", "adult", true)
        }

        val staticMap = mapOf(
            1 to ("Movies" to "movie"),
            5 to ("Action" to "movie"),
            6 to ("Comedy" to "movie"),
            7 to ("Romance" to "movie"),
            8 to ("Sci-Fi" to "movie"),
            9 to ("Horror" to "movie"),
            10 to ("Drama" to "movie"),
            11 to ("War" to "movie"),
            19 to ("Documentary" to "documentary"),
            20 to ("Anime Movies" to "anime"),
            31 to ("Trailers" to "movie"),
            2 to ("TV Series" to "series"),
            12 to ("Chinese Drama" to "series"),
            13 to ("HK & Macau Drama" to "series"),
            14 to ("Japanese Drama" to "series"),
            15 to ("Western Series" to "series"),
            16 to ("Taiwanese Drama" to "series"),
            17 to ("Thai Drama" to "series"),
            18 to ("Korean Drama" to "series"),
            4 to ("Anime" to "anime"),
            36 to ("Chinese Anime" to "anime"),
            37 to ("Japanese Anime" to "anime"),
            38 to ("Western Animation" to "anime"),
            51 to ("AI Drama" to "short_drama"),
            30 to ("Short Drama" to "short_drama"),
            3 to ("Variety Shows" to "variety"),
            29 to ("Sports VOD" to "sports_vod")
        )

        // Fixed ids keep the provider's raw name as providerName and take their English label and
        // content type from the table.
        staticMap[typeId]?.let { (label, type) ->
            return HongniuCategory(typeId, name, label, type)
        }
        // Unlisted ids in these ranges are grouped: 43–49 as short drama, 39–42 as variety and
        // 32–35 as sports; both parsers reject sports.
        when (typeId) {
            in 43..49 -> return HongniuCategory(typeId, name, "Short Drama", "short_drama")
            in 39..42 -> return HongniuCategory(typeId, name, "Variety Shows", "variety")
            in 32..35 -> return HongniuCategory(typeId, name, "Sports VOD", "sports_vod")
        }

        val hint = name
        // Keyword checks run in order, so a name matching sports and another rule is treated as
        // sports. Example: type 60 named Foo with parent 2 matches no keyword and becomes series;
        // a blank name gives providerName Category 60 and normalizedName General.
        val inferredType = when {
            hint.contains("体育") || hint.contains("足球") || hint.contains("篮球") || hint.contains("网球") ||
                hint.contains("斯诺克") || hint.contains("sport", ignoreCase = true) -> "sports_vod"
            hint.contains("短剧") || hint.contains("AI", ignoreCase = true) || hint.contains("漫剧") -> "short_drama"
            parentTypeId == 1 || hint.contains("片") -> "movie"
            parentTypeId == 2 || hint.contains("剧") -> "series"
            parentTypeId == 4 || hint.contains("动漫") -> "anime"
            hint.contains("纪录") -> "documentary"
            else -> "movie"
        }
        return HongniuCategory(
            typeId = typeId,
            providerName = hint.ifBlank { "Category $typeId" },
            normalizedName = hint.ifBlank { "General" },
            contentType = inferredType
        )
    }

    /**
     * Collects display genres without duplicates, in insertion order: the category name, a tag for
     * the content type, the mapped class tokens, and finally Series or Movies. Example: a series
     * category named Chinese Drama with no mapped tokens gives Chinese Drama, Drama, Series.
     */
    private fun buildGenreList(category: HongniuCategory, vodClass: String, isSeries: Boolean): List<String> {
        val tags = linkedSetOf<String>()
        tags.add(category.normalizedName)
        when (category.contentType) {
            "anime" -> tags.add("Anime")
            "documentary" -> tags.add("Documentary")
            "series" -> tags.add("Drama")
            "short_drama" -> tags.add("Short Drama")
            "mature_romance" -> {
                tags.add("Erotic Romance")
                tags.add("Romance")
                tags.add("18+")
            }
        }
        // vod_class is split on ASCII and full-width commas, slashes and spaces.
        val classTokens = vodClass.split(",", "/", " ", "，").map { it.trim() }.filter { it.isNotBlank() }
        val mapped = mapOf(
            "动作" to "Action",
            "喜剧" to "Comedy",
            "爱情" to "Romance",
            "科幻" to "Sci-Fi",
            "恐怖" to "Horror",
            "悬疑" to "Mystery",
            "犯罪" to "Crime",
            "惊悚" to "Thriller",
            "剧情" to "Drama",
            "奇幻" to "Fantasy",
            "动画" to "Animation",
            "冒险" to "Adventure",
            "战争" to "War",
            "纪录" to "Documentary",
            "家庭" to "Family"
        )
        // Each token maps to the first table entry whose key it contains; tokens with no match are
        // dropped.
        classTokens.forEach { token ->
            val match = mapped.entries.firstOrNull { token.contains(it.key) }
            if (match != null) tags.add(match.value)
        }
        tags.add(if (isSeries) "Series" else "Movies")
        return tags.toList()
    }

    /**
     * Picks the display title in three steps. First a cached translation without CJK characters;
     * then the first vod_sub segment that is 3 to 80 characters long, free of CJK and at least
     * half Latin letters, passed through polishEnglishTitle; and finally the raw name. Example:
     * Blue Harbor 2 has 13 characters and 10 letters, which meets the half-length mark of 6.
     */
    private fun extractPreferredDisplayTitle(vodName: String, vodSub: String): String {
        val cachedTranslation = com.example.data.TitleTranslationService.getCachedEnglishTitle(vodName)
        if (!cachedTranslation.isNullOrBlank() && !com.example.data.TitleTranslationService.containsCjk(cachedTranslation)) {
            return cachedTranslation
        }
        if (vodSub.isNotBlank()) {
            val candidates = vodSub.split("/", ",", "|", "／").map { it.trim() }
            val rawCandidate = candidates.firstOrNull { segment ->
                segment.length in 3..80 && !com.example.data.TitleTranslationService.containsCjk(segment) &&
                    segment.count { ch ->
                    ch in 'A'..'Z' || ch in 'a'..'z'
                } >= segment.length / 2
            }
            if (!rawCandidate.isNullOrBlank()) {
                val polished = com.example.data.TitleTranslationService.polishEnglishTitle(rawCandidate)
                return polished.ifBlank { rawCandidate }
            }
        }
        return vodName
    }

    /**
     * Turns a provider episode label into display text. A numbered episode pattern becomes Episode
     * plus the digits as written, so 03 stays 03. HD, TC, TS or the feature marker become Full
     * Movie (HD). Other labels containing CJK text fall back to Episode n, and Latin labels such
     * as EP05 are kept.
     */
    private fun normalizeEpisodeLabel(raw: String, fallbackIndex: Int): String {
        val label = raw.trim()
        val episodeHit = Regex("第\\s*(\\d+)\\s*[集话期]").find(label)
        if (episodeHit != null) return "Episode ${episodeHit.groupValues[1]}"
        if (label.equals("HD", ignoreCase = true) || label.equals("TC", ignoreCase = true) ||
            label.equals("TS", ignoreCase = true) || label.contains("正片")) {
            return "Full Movie (HD)"
        }
        if (com.example.data.TitleTranslationService.containsCjk(label)) {
            return "Episode $fallbackIndex"
        }
        return label.ifBlank { "Episode $fallbackIndex" }
    }

    /**
     * Splits the actor text on ASCII and full-width commas, slashes and bars, drops blanks and one
     * placeholder word, removes repeats and keeps the first 10. Ids use the position after
     * filtering, for example hn_123_actor_0.
     */
    private fun parseActorsToCast(actorsRaw: String, stableId: String): List<CastMember> {
        if (actorsRaw.isBlank()) return emptyList()
        return actorsRaw.split(",", "，", "/", "|")
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals("未知", ignoreCase = true) }
            .distinct()
            .take(10)
            .mapIndexed { index, name ->
                CastMember(
                    id = "${stableId}_actor_$index",
                    name = name,
                    role = "Cast",
                    imageUrl = ""
                )
            }
    }

    /**
     * Maps region text to English by the first keyword found. A blank value becomes International,
     * and unmatched text is kept as given.
     */
    private fun normalizeRegionLabel(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return "International"
        return when {
            value.contains("大陆") || value.contains("中国") -> "China"
            value.contains("美国") || value.contains("欧美") -> "USA"
            value.contains("韩国") -> "South Korea"
            value.contains("日本") -> "Japan"
            value.contains("香港") -> "Hong Kong"
            value.contains("台湾") -> "Taiwan"
            value.contains("英国") -> "United Kingdom"
            value.contains("泰国") -> "Thailand"
            value.contains("印度") -> "India"
            value.contains("法国") -> "France"
            else -> value
        }
    }

    /**
     * Works like the region mapping, first keyword wins; a blank value likewise becomes
     * International rather than staying empty.
     */
    private fun normalizeLanguageLabel(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return "International"
        return when {
            value.contains("国语") || value.contains("普通话") || value.contains("汉语") -> "Mandarin"
            value.contains("粤语") -> "Cantonese"
            value.contains("英语") -> "English"
            value.contains("韩语") -> "Korean"
            value.contains("日语") -> "Japanese"
            value.contains("泰语") -> "Thai"
            value.contains("法语") -> "French"
            value.contains("西班牙") -> "Spanish"
            else -> value
        }
    }

    /**
     * Replaces tags with spaces, decodes four entities and collapses runs of whitespace. Example:
     * <p>A&amp;B</p> becomes A&B.
     */
    private fun stripHtmlTags(html: String): String {
        return html.replace(Regex("<[^>]*>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Parses times in the form yyyy-MM-dd HH:mm:ss using the device's default time zone. Blank or
     * unparseable text gives 0, which callers read as unknown, and a new formatter is created on
     * each call.
     */
    private fun parseProviderTimestamp(vodTime: String): Long {
        if (vodTime.isBlank()) return 0L
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            formatter.parse(vodTime)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Turns each \/ into / and keeps the result only if it has an http(s) scheme. Anything else
     * becomes empty, which callers treat as having no URL.
     */
    private fun sanitizeHttpUrl(url: String): String {
        val clean = url.trim().replace("\\/", "/")
        return if (isSafeHttpUrl(clean)) clean else ""
    }

    /**
     * A parsed page together with the time it was stored; fetchWithFailover compares cachedAtMs
     * with the five-minute TTL.
     */
    internal data class CachedPageEntry(val page: HongniuCatalogPage, val cachedAtMs: Long)

    /**
     * One episode position with its 1-based index, its normalized label and its sources, sorted
     * with direct and HLS sources first.
     */
    data class ParsedProviderEpisode(
        val episodeIndex: Int,
        val label: String,
        val sources: List<PlaybackSourceOption>
    )
}
