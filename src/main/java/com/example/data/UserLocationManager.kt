/*
 * Works out the user's two-letter country code, publishes it as a UserRegionInfo StateFlow, and
 * ranks media by how closely its production data matches a country. The flow starts with a
 * locale-based value as soon as the object loads. initialize swaps in the cached code from
 * SharedPreferences on its first call, then starts a refresh. refreshLocation resolves a fresh
 * code on an IO coroutine, publishes it and writes it back to the cache. matchesCountry,
 * countryAffinityScore and prioritizeByCountry use the alias table to score and reorder media
 * lists; they do not depend on the flow.
 */
package com.example.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.example.model.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * 中文说明：基于粗略定位（coarse location）以及网络/SIM 国家码做国家码识别，
 * 失败时回退到操作系统语言区域设置。
 */
@SuppressLint("MissingPermission")
object UserLocationManager {

    /**
     * persistRegion writes all three keys, while initialize reads back only the code and the
     * source.
     */
    private const val PREFS_NAME = "neli_user_region_prefs"
    private const val KEY_COUNTRY_CODE = "country_code"
    private const val KEY_COUNTRY_NAME = "country_name"
    private const val KEY_SOURCE = "country_source"

    private val swahiliAllowedCountryCodes = setOf("TZ", "KE")
    /**
     * Aliases are lowercase because they are compared with lowercased production strings.
     * "swahili" appears under both TZ and KE, so media tagged that way matches either code.
     */
    private val countryAliases: Map<String, Set<String>> = mapOf(
        "US" to setOf("united states", "united states of america", "usa", "u.s.a", "u.s.", "us", "america", "hollywood", "美国", "欧美"),
        "GB" to setOf("united kingdom", "uk", "u.k.", "great britain", "britain", "england", "scotland", "英国"),
        "CA" to setOf("canada", "加拿大"),
        "AU" to setOf("australia", "澳大利亚", "澳洲"),
        "NZ" to setOf("new zealand", "新西兰"),
        "TZ" to setOf("tanzania", "united republic of tanzania", "bongo", "swahili"),
        "KE" to setOf("kenya", "swahili"),
        "NG" to setOf("nigeria", "nollywood"),
        "ZA" to setOf("south africa"),
        "IN" to setOf("india", "bollywood", "印度"),
        "KR" to setOf("south korea", "korea", "republic of korea", "韩国"),
        "JP" to setOf("japan", "日本"),
        "CN" to setOf("china", "mainland china", "中国", "大陆", "内地", "中国大陆"),
        "HK" to setOf("hong kong", "香港", "中国香港"),
        "TW" to setOf("taiwan", "台湾", "中国台湾"),
        "FR" to setOf("france", "法国"),
        "DE" to setOf("germany", "德国"),
        "ES" to setOf("spain", "西班牙"),
        "IT" to setOf("italy", "意大利"),
        "MX" to setOf("mexico", "墨西哥"),
        "BR" to setOf("brazil", "巴西"),
        "TH" to setOf("thailand", "泰国"),
        "TR" to setOf("turkey", "türkiye", "土耳其"),
        "RU" to setOf("russia", "russian federation", "俄罗斯"),
        "ID" to setOf("indonesia", "印度尼西亚"),
        "PH" to setOf("philippines", "菲律宾")
    )
    /**
     * These fixed English names are checked before the platform Locale display name in
     * resolveCountryDisplayName.
     */
    private val countryNames = mapOf(
        "US" to "United States",
        "GB" to "United Kingdom",
        "CA" to "Canada",
        "AU" to "Australia",
        "NZ" to "New Zealand",
        "TZ" to "Tanzania",
        "KE" to "Kenya",
        "NG" to "Nigeria",
        "ZA" to "South Africa",
        "IN" to "India",
        "KR" to "South Korea",
        "JP" to "Japan",
        "CN" to "China",
        "HK" to "Hong Kong",
        "TW" to "Taiwan",
        "FR" to "France",
        "DE" to "Germany",
        "ES" to "Spain",
        "IT" to "Italy",
        "MX" to "Mexico",
        "BR" to "Brazil",
        "TH" to "Thailand",
        "TR" to "Turkey",
        "RU" to "Russia",
        "ID" to "Indonesia",
        "PH" to "Philippines"
    )

    /**
     * The SupervisorJob keeps one failed refresh coroutine from cancelling the scope, so later
     * refreshLocation calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Seeded with the locale country, source "locale" and no permission, so collectors get a value
     * before initialize is ever called.
     */
    private val _regionInfo = MutableStateFlow(buildRegionInfo(resolveLocaleCountryCode(), source = "locale", hasPermission = false))
    val regionInfo: StateFlow<UserRegionInfo> = _regionInfo.asStateFlow()

    /**
     * Lets repeat initialize calls skip the cache read and go straight to a refresh.
     */
    @Volatile
    private var initialized = false

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        // Permission is checked again on every call, so a restored cached value reflects the
        // current grant and not the stored one.
        val hasPermission = hasCoarseLocationPermission(appContext)
        if (!initialized) {
            initialized = true
            // Any preference failure is swallowed, and the locale-based value stays in place.
            runCatching {
                val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // The empty default fails the length check, so with nothing cached the state stays
                // locale-based. A stored " ke" becomes "KE" and is accepted.
                val cachedCode = prefs.getString(KEY_COUNTRY_CODE, "").orEmpty().trim().uppercase(Locale.US)
                // A missing or blank stored source is reported as "cache".
                val cachedSource = prefs.getString(KEY_SOURCE, "cache").orEmpty().ifBlank { "cache" }
                if (cachedCode.length == 2) {
                    _regionInfo.value = buildRegionInfo(
                        countryCode = cachedCode,
                        source = cachedSource,
                        hasPermission = hasPermission
                    )
                }
            }
        }
        refreshLocation(appContext)
    }

    fun hasCoarseLocationPermission(context: Context): Boolean {
        val permission = Manifest.permission.ACCESS_COARSE_LOCATION
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Permission is sampled on the calling thread before launching. Overlapping refreshes may
     * finish in any order, and the last one to finish decides both the published value and the
     * cached one.
     */
    fun refreshLocation(context: Context) {
        val appContext = context.applicationContext
        val hasPermission = hasCoarseLocationPermission(appContext)
        scope.launch {
            val (countryCode, source) = resolveCountryCodeInternal(appContext, hasPermission)
            val info = buildRegionInfo(countryCode, source, hasPermission)
            _regionInfo.value = info
            persistRegion(appContext, info)
        }
    }

    /**
     * Tries sources in order: coarse location (only when permission is granted), then network/SIM,
     * then locale. Each step also returns a source label. For example, with permission denied and
     * SIM ISO "ke", the result is ("KE", "network").
     */
    private fun resolveCountryCodeInternal(context: Context, hasLocationPermission: Boolean): Pair<String, String> {
        if (hasLocationPermission) {
            val viaLocation = resolveCountryViaCoarseLocation(context)
            if (viaLocation != null && viaLocation.length == 2) {
                return viaLocation to "location"
            }
        }
        val viaTelephony = resolveCountryViaTelephony(context)
        if (viaTelephony != null && viaTelephony.length == 2) {
            return viaTelephony to "network"
        }
        return resolveLocaleCountryCode() to "locale"
    }

    private fun resolveCountryViaCoarseLocation(context: Context): String? {
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            val providers = listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
                LocationManager.GPS_PROVIDER
            )
            // Takes the newest last-known fix across enabled providers, chosen by its time. A
            // provider that throws is simply dropped, and with no fix at all the method returns
            // null.
            val location = providers
                .mapNotNull { provider ->
                    try {
                        if (manager.isProviderEnabled(provider)) manager.getLastKnownLocation(provider) else null
                    } catch (e: Exception) {
                        null
                    }
                }
                .maxByOrNull { it.time }
                ?: return null

            // Reverse-geocodes a single result with the blocking call, which is why this runs on
            // the IO scope. Any failure yields null addresses.
            if (!Geocoder.isPresent()) return null
            val geocoder = Geocoder(context, Locale.US)
            @Suppress("DEPRECATION")
            val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runCatching {
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)
                }.getOrNull()
            } else {
                runCatching {
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)
                }.getOrNull()
            }
            val address = addresses?.firstOrNull()?.countryCode?.trim()?.uppercase(Locale.US)
            // Only two uppercase ASCII letters are accepted. Anything else falls through to
            // telephony.
            address?.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
        } catch (e: Exception) {
            null
        }
    }

    private fun resolveCountryViaTelephony(context: Context): String? {
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            // The network country ISO is tried before the SIM ISO. Each must be exactly two ASCII
            // letters after trimming and uppercasing.
            val network = telephony.networkCountryIso.orEmpty().trim().uppercase(Locale.US)
            if (network.isNotBlank() && network.length == 2 && network.all { it in 'A'..'Z' }) return network
            val sim = telephony.simCountryIso.orEmpty().trim().uppercase(Locale.US)
            if (sim.isNotBlank() && sim.length == 2 && sim.all { it in 'A'..'Z' }) return sim
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun resolveLocaleCountryCode(): String {
        val country = Locale.getDefault().country.trim().uppercase(Locale.US)
        // Falls back to "US" when the default locale has no country or a numeric region such as
        // "419".
        return if (country.length == 2 && country.all { it in 'A'..'Z' }) country else "US"
    }

    /**
     * apply() writes asynchronously, and errors are ignored, so a failed write leaves the previous
     * cache in place.
     */
    private fun persistRegion(context: Context, info: UserRegionInfo) {
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_COUNTRY_CODE, info.countryCode)
                .putString(KEY_COUNTRY_NAME, info.countryName)
                .putString(KEY_SOURCE, info.source)
                .apply()
        }
    }

    fun isSwahiliRegionCode(countryCode: String): Boolean {
        val normalized = countryCode.trim().uppercase(Locale.US)
        return normalized in swahiliAllowedCountryCodes
    }

    fun resolveCountryDisplayName(countryCode: String): String {
        val normalized = countryCode.trim().uppercase(Locale.US)
        // Lookup order is the fixed table, then the English Locale display name, and finally the
        // normalized code itself if the name is blank or the lookup throws.
        return countryNames[normalized]
            ?: runCatching { Locale("", normalized).getDisplayCountry(Locale.ENGLISH).ifBlank { normalized } }
                .getOrDefault(normalized)
    }

    fun buildRegionInfo(
        countryCode: String,
        source: String,
        hasPermission: Boolean
    ): UserRegionInfo {
        // Only a blank code is replaced with "US". Other malformed codes pass through unchanged.
        val normalized = countryCode.trim().uppercase(Locale.US).ifBlank { "US" }
        return UserRegionInfo(
            countryCode = normalized,
            countryName = resolveCountryDisplayName(normalized),
            isSwahiliRegion = isSwahiliRegionCode(normalized),
            source = source,
            hasLocationPermission = hasPermission
        )
    }

    /**
     * Returns false for anything that is not two characters after normalizing.
     */
    fun matchesCountry(media: MediaContent, countryCode: String): Boolean {
        val code = countryCode.trim().uppercase(Locale.US)
        if (code.length != 2) return false
        // Codes not in the table fall back to the code itself plus its lowercased display name.
        val aliases = countryAliases[code]
            ?: setOf(code.lowercase(Locale.US), resolveCountryDisplayName(code).lowercase(Locale.US))
        // Checks productionCountries plus the production field, all trimmed and lowercased, with
        // blanks dropped. Media with no such data never matches.
        val entries = buildList {
            addAll(media.productionCountries)
            if (media.production.isNotBlank()) add(media.production)
        }.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }
        if (entries.isEmpty()) return false
        return entries.any { source ->
            aliases.any { alias ->
                if (alias.length <= 2) {
                    // Aliases of two characters or fewer must equal the whole string or one of its
                    // tokens split on comma, slash, space, dash or middle dot. So "us" matches "UK
                    // / US" but not "russia".
                    source == alias || source.split(",", "/", " ", "-", "·").any { it.trim() == alias }
                } else {
                    // Longer aliases match as substrings. For example, "united states" matches
                    // "united states of america".
                    source.contains(alias)
                }
            }
        }
    }

    /**
     * Gives 120 for a direct match. For the five English-speaking codes it gives 35 when the media
     * matches any of them or its original language is "en". Everything else scores 0. For example,
     * code "AU" with production "United Kingdom" scores 35.
     */
    fun countryAffinityScore(media: MediaContent, countryCode: String): Int {
        val code = countryCode.trim().uppercase(Locale.US)
        if (code.isBlank()) return 0
        return when {
            matchesCountry(media, code) -> 120
            code in setOf("US", "GB", "CA", "AU", "NZ") -> {
                if (setOf("US", "GB", "CA", "AU", "NZ").any { matchesCountry(media, it) }) 35
                else if (media.originalLanguage.equals("en", ignoreCase = true)) 35
                else 0
            }
            else -> 0
        }
    }

    fun prioritizeByCountry(items: List<MediaContent>, countryCode: String): List<MediaContent> {
        // Empty, single-item and blank-code inputs are returned as the same list instance.
        if (items.size <= 1 || countryCode.isBlank()) return items
        val strongMatches = ArrayList<MediaContent>()
        val softMatches = ArrayList<MediaContent>()
        val rest = ArrayList<MediaContent>()
        items.forEach { item ->
            val score = countryAffinityScore(item, countryCode)
            // Thresholds of 100 and 30 map the scores 120, 35 and 0 onto the three buckets.
            when {
                score >= 100 -> strongMatches.add(item)
                score >= 30 -> softMatches.add(item)
                else -> rest.add(item)
            }
        }
        // Concatenating the buckets makes a stable partition that keeps the original order within
        // each tier. For example, scores [0, 120, 35] reorder to the second, third, then first
        // item.
        return buildList(items.size) {
            addAll(strongMatches)
            addAll(softMatches)
            addAll(rest)
        }
    }

}
