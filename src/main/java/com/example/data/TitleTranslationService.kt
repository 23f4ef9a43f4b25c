/*
 * Translates Chinese titles, synopses and remarks into English and English search queries into
 * Chinese, keeping results in in-memory maps that are backed by SharedPreferences. Calling
 * initPersistentCache, directly or by passing a context to a translate method, loads the disk
 * caches once and lets new results persist; without it, results live only in memory. Each
 * translation goes first to Google's gtx endpoint and then falls back to MyMemory, on
 * Dispatchers.IO. A result that is blank or still contains CJK counts as a failure and is never
 * cached. The batch path sends up to 12 titles as newline-joined text in one request and falls
 * back to one request per title when the returned lines don't match.
 */
package com.example.data

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object TitleTranslationService {
    private const val PREFS_NAME = "neli_english_title_cache_v1"
    private const val PREFS_SYNOPSIS_NAME = "neli_english_synopsis_cache_v1"
    /**
     * Once the prefs file holds this many entries, new keys are no longer written, but existing
     * keys can still be updated.
     */
    private const val MAX_PERSISTED_ENTRIES = 4000
    private const val MAX_PERSISTED_SYNOPSES = 2000
    /**
     * Each item sits on its own line so the response can be split on "\n" back into one
     * translation per item.
     */
    private const val BATCH_DELIMITER = "\n"

    /**
     * Set by initPersistentCache; cacheTitle and cacheSynopsis write to disk only when it is
     * non-null.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * Read before and inside the synchronized block so the disk load runs at most once, even under
     * concurrent calls.
     */
    @Volatile
    private var hasLoadedDiskCache = false

    private val titleCache = ConcurrentHashMap<String, String>()
    private val synopsisCache = ConcurrentHashMap<String, String>()
    /**
     * Keyed by the lowercased query and held in memory only; it is never persisted.
     */
    private val enToZhQueryCache = ConcurrentHashMap<String, String>()

    /**
     * Built on first request and shared by both services, allowing up to 12 concurrent calls to
     * one host.
     */
    private val httpClient: OkHttpClient by lazy {
        val dispatcher = Dispatcher().apply {
            maxRequests = 32
            maxRequestsPerHost = 12
        }
        OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES))
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun initPersistentCache(context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        // Fast path that skips the lock once loading has finished; appContext is still updated on
        // every call.
        if (hasLoadedDiskCache) return
        synchronized(this) {
            if (hasLoadedDiskCache) return
            try {
                val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                for ((key, value) in prefs.all) {
                    val cached = value as? String ?: continue
                    // Blank values and values still containing CJK are skipped, so an untranslated
                    // string never enters the memory cache.
                    if (cached.isBlank() || containsCjk(cached)) continue
                    titleCache[key] = cached
                }
            } catch (_: Exception) {}
            try {
                val prefs = ctx.getSharedPreferences(PREFS_SYNOPSIS_NAME, Context.MODE_PRIVATE)
                for ((key, value) in prefs.all) {
                    val cached = value as? String ?: continue
                    if (cached.isBlank() || containsCjk(cached)) continue
                    synopsisCache[key] = cached
                }
            } catch (_: Exception) {}
            // Set even if both reads threw, so a failed load is not retried.
            hasLoadedDiskCache = true
        }
    }

    /**
     * Covers CJK Unified Ideographs, Extension A, Hiragana and Katakana, and Hangul syllables;
     * returns false for null or blank input.
     */
    fun containsCjk(text: String?): Boolean = !text.isNullOrBlank() && text.any { ch ->
        (ch in '\u4E00'..'\u9FFF') || (ch in '\u3400'..'\u4DBF') ||
            (ch in '\u3040'..'\u30FF') || (ch in '\uAC00'..'\uD7AF')
    }

    fun getCachedEnglishTitle(rawTitle: String): String? {
        val key = rawTitle.trim()
        if (key.isBlank()) return null
        return titleCache[key]
    }

    /**
     * Hashes the whole trimmed text and appends its length; a 300-character synopsis gives
     * "s_<hash>_300".
     */
    private fun synopsisCacheKey(rawSynopsis: String): String {
        val clean = rawSynopsis.trim()
        return "s_${clean.hashCode()}_${clean.length}"
    }

    fun getCachedEnglishSynopsis(rawSynopsis: String): String? {
        val key = rawSynopsis.trim()
        if (key.isBlank()) return null
        // The exact text matches entries written this session, while the hashed key matches
        // entries reloaded from disk, which are stored only under that key.
        return synopsisCache[key] ?: synopsisCache[synopsisCacheKey(key)]
    }

    /**
     * Translates an English search query into Simplified Chinese.
     * Returns null for queries shorter than two characters, queries that already contain CJK, or failed translations.
     */
    suspend fun translateEnglishQueryToChinese(englishQuery: String): String? = withContext(
        Dispatchers.IO
    ) {
        val query = englishQuery.trim()
        // For example, "a" returns null without any request.
        if (query.length < 2 || containsCjk(query)) return@withContext null
        val cacheKey = query.lowercase(Locale.US)
        enToZhQueryCache[cacheKey]?.let { return@withContext it }
        val translated = translateViaGoogleGtx(query, "en", "zh-CN")
            ?.trim()
            ?.takeIf { it.isNotBlank() && containsCjk(it) }
        if (translated != null) {
            enToZhQueryCache[cacheKey] = translated
        }
        translated
    }

    /**
     * Converts raw remarks (often Chinese) into short streaming-style English labels.
     */
    fun normalizeEnglishRemark(raw: String, isMultiEpisode: Boolean, episodeCount: Int): String {
        val remark = raw.trim()
        if (remark.isBlank()) {
            // For a multi-episode item with episodeCount 0, this gives "1 Eps".
            return if (isMultiEpisode) "${episodeCount.coerceAtLeast(1)} Eps" else "HD"
        }
        // A remark with no CJK, such as "Ep 5", is returned unchanged.
        if (!containsCjk(remark)) return remark

        // Captures the episode number after an update or ordinal marker and returns, for example,
        // "Ep 12". It is checked before the total-count and completion rules, so an in-progress
        // remark wins.
        Regex("(?:更新至|更至|第)\\s*(\\d+)\\s*[集话期]").find(remark)?.let { return "Ep ${it.groupValues[1]}" }
        Regex("全\\s*(\\d+)\\s*[集话期]").find(remark)?.let { return "${it.groupValues[1]} Eps" }
        if (remark.contains("完结") || remark.contains("已完")) {
            // With episodeCount of 1 or less this gives "Complete" rather than "1 Eps".
            return if (episodeCount > 1) "$episodeCount Eps" else "Complete"
        }
        if (remark.contains("正片")) return "Full Movie"
        if (remark.contains("超清") || remark.contains("蓝光") || remark.contains("1080")) return "Full HD"
        // Checked after the Full HD rule, so a remark matching both yields "Full HD".
        if (remark.contains("高清") || remark.contains("HD", ignoreCase = true) || remark.contains("中字")) return "HD"
        // "TC" is matched as a case-insensitive substring anywhere in the remark.
        if (remark.contains("抢先") || remark.contains("TC", ignoreCase = true)) return "CAM"
        if (remark.contains("预告")) return "Trailer"
        // The fallback is the same label as for a blank remark.
        return if (isMultiEpisode) "${episodeCount.coerceAtLeast(1)} Eps" else "HD"
    }

    fun polishEnglishTitle(raw: String): String {
        val smallWords = setOf(
            "a", "an", "and", "as", "at", "but", "by", "for", "in",
            "nor", "of", "on", "or", "the", "to", "up"
        )
        // Removes title brackets and converts full-width quotes and colons to ASCII forms.
        var text = raw
            .replace("《", "")
            .replace("》", "")
            .replace("【", "")
            .replace("】", "")
            .replace("“", "\"")
            .replace("”", "\"")
            .replace("：", ": ")
        // Removes release and language tags, with an optional quality prefix before them, and
        // replaces each match with a single space.
        text = Regex("""\s*(HD|TC|TS|CAM|1080P|720P)?\s*(中字|双语|国语|粤语|抢先版|完整版|未删减版)\s*""", RegexOption.IGNORE_CASE)
            .replace(text, " ")
        // Collapses runs of whitespace, then strips quotes, hyphens, middle dots and pipes from
        // both ends.
        text = Regex("\\s+").replace(text, " ").trim().trim('"', '\'', '-', '·', '|')
        if (text.isBlank()) return ""
        val words = text.split(" ")
        return words.mapIndexed { index, word ->
            val lower = word.lowercase(java.util.Locale.US)
            when {
                // Words of two or more characters made only of capitals or digits, such as "MCU"
                // or "2049", are kept as they are.
                word.length >= 2 && word.all { it.isUpperCase() || it.isDigit() } -> word
                // Small words are lowercased except in the first or last position; "the lord of
                // the rings" becomes "The Lord of the Rings".
                index > 0 && index < words.lastIndex && lower in smallWords -> lower
                lower.isEmpty() -> lower
                else -> lower.replaceFirstChar { if (it.isLowerCase()) it.titlecase(java.util.Locale.US) else it.toString() }
            }
        }.joinToString(" ")
    }

    /**
     * Best-effort full English title (not transliteration). Uses Google GTX, then MyMemory.
     */
    suspend fun translateTitleToEnglish(rawTitle: String, context: Context? = null): String = withContext(
        Dispatchers.IO
    ) {
        context?.let { initPersistentCache(it) }
        val title = rawTitle.trim()
        // Text without CJK is returned unchanged and never reaches the network.
        if (title.isBlank() || !containsCjk(title)) return@withContext title
        titleCache[title]?.let { return@withContext it }

        var translated: String? = translateSingleViaGoogleGtx(title)
        // A Google result that is blank or still contains CJK is discarded so that MyMemory gets a
        // chance.
        if (translated != null && (translated.isBlank() || containsCjk(translated))) translated = null
        if (translated == null) {
            translated = translateSingleViaMyMemory(title)
            if (translated != null && (translated.isBlank() || containsCjk(translated))) translated = null
        }

        // If every attempt fails, the trimmed original is returned uncached, so a later call
        // retries the network.
        val english = translated?.let { polishEnglishTitle(it) }.orEmpty()
        if (english.isNotBlank() && !containsCjk(english)) {
            cacheTitle(title, english)
            english
        } else {
            title
        }
    }

    suspend fun translateTitlesBatchToEnglish(
        rawTitles: List<String>,
        context: Context? = null
    ): Map<String, String> = withContext(Dispatchers.IO) {
        context?.let { initPersistentCache(it) }
        val resolved = LinkedHashMap<String, String>()
        val pending = ArrayList<String>()

        // Titles are trimmed, titles without CJK are dropped, and duplicates are removed. The
        // returned map is keyed by trimmed titles and has no entries for non-CJK titles.
        for (title in rawTitles.map { it.trim() }.filter { it.isNotBlank() && containsCjk(it) }.distinct()) {
            val cached = titleCache[title]
            if (!cached.isNullOrBlank()) {
                resolved[title] = cached
            } else {
                pending.add(title)
            }
        }

        if (pending.isEmpty()) return@withContext resolved

        for (chunk in pending.chunked(12)) {
            val translations = translateBatchViaGoogleGtx(chunk)
            // A failed request or a line-count mismatch both produce a size other than chunk.size.
            if (translations.size == chunk.size) {
                chunk.forEachIndexed { index, original ->
                    val english = polishEnglishTitle(translations[index])
                    // A title whose polished text is blank or still contains CJK is left out of
                    // the map and is not retried on its own.
                    if (english.isNotBlank() && !containsCjk(english)) {
                        cacheTitle(original, english)
                        resolved[original] = english
                    }
                }
            } else {
                // Batch result unusable: translate each title on its own
                for (title in chunk) {
                    var translated: String? = translateSingleViaGoogleGtx(title)
                    if (translated != null && (translated.isBlank() || containsCjk(translated))) translated = null
                    if (translated == null) {
                        translated = translateSingleViaMyMemory(title)
                        if (translated != null && (translated.isBlank() || containsCjk(translated))) translated = null
                    }
                    val english = translated?.let { polishEnglishTitle(it) }.orEmpty()
                    if (english.isNotBlank() && !containsCjk(english)) {
                        cacheTitle(title, english)
                        resolved[title] = english
                    }
                }
            }
        }

        // Cached hits come first, followed by new translations in chunk order.
        resolved
    }

    suspend fun translateSynopsisToEnglish(rawSynopsis: String, context: Context? = null): String = withContext(Dispatchers.IO) {
        context?.let { initPersistentCache(it) }
        val text = rawSynopsis.trim()
        if (text.isBlank() || !containsCjk(text)) return@withContext text
        getCachedEnglishSynopsis(text)?.let { return@withContext it }

        // Google receives at most 650 characters and MyMemory at most 450, so long synopses are
        // translated only in part.
        val limited = text.take(650)
        var translated: String? = translateSingleViaGoogleGtx(limited)
        if (translated != null && (translated.isBlank() || containsCjk(translated))) translated = null
        if (translated == null) {
            translated = translateSingleViaMyMemory(limited.take(450))
            if (translated != null && (translated.isBlank() || containsCjk(translated))) translated = null
        }

        if (!translated.isNullOrBlank()) {
            // Whitespace is collapsed, but polishEnglishTitle is not applied to synopses.
            val clean = Regex("\\s+").replace(translated, " ").trim()
            // Stored under the full trimmed text, not the truncated text that was sent.
            cacheSynopsis(text, clean)
            clean
        } else {
            text
        }
    }

    fun cacheTitle(original: String, english: String) {
        val key = original.trim()
        val value = english.trim()
        if (key.isBlank() || value.isBlank() || containsCjk(value)) return
        titleCache[key] = value
        val ctx = appContext ?: return
        try {
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Reads all entries to count them; when full, a new key is dropped but an existing key
            // is overwritten.
            if (prefs.all.size >= MAX_PERSISTED_ENTRIES && !prefs.contains(key)) return
            // apply() writes asynchronously, and the memory cache is already updated before this.
            prefs.edit().putString(key, value).apply()
        } catch (_: Exception) {}
    }

    fun cacheSynopsis(original: String, english: String) {
        val key = original.trim()
        val value = english.trim()
        if (key.isBlank() || value.isBlank() || containsCjk(value)) return
        val lookupKey = synopsisCacheKey(key)
        synopsisCache[key] = value
        // Both keys go into memory, but only lookupKey is written to disk, and that is the key
        // getCachedEnglishSynopsis falls back to after a reload.
        synopsisCache[lookupKey] = value
        val ctx = appContext ?: return
        try {
            val prefs = ctx.getSharedPreferences(PREFS_SYNOPSIS_NAME, Context.MODE_PRIVATE)
            if (prefs.all.size >= MAX_PERSISTED_SYNOPSES && !prefs.contains(lookupKey)) return
            prefs.edit().putString(lookupKey, value).apply()
        } catch (_: Exception) {}
    }

    private fun translateBatchViaGoogleGtx(items: List<String>): List<String> {
        if (items.isEmpty()) return emptyList()
        // Line breaks inside an item become spaces so that each item takes exactly one line.
        val payload = items.joinToString(BATCH_DELIMITER) { it.replace("\n", " ").replace("\r", " ").trim() }
        val translated = translateSingleViaGoogleGtx(payload) ?: return emptyList()
        val parts = translated.split("\n").map { it.trim() }.filter { it.isNotBlank() }
        // For example, 12 titles that come back as 11 lines return an empty list, which sends the
        // caller to per-title translation.
        return if (parts.size == items.size) parts else emptyList()
    }

    private fun translateSingleViaGoogleGtx(text: String): String? =
        translateViaGoogleGtx(text, "auto", "en")

    private fun translateViaGoogleGtx(text: String, sourceLang: String, targetLang: String): String? {
        return try {
            val encoded = URLEncoder.encode(text, "UTF-8")
            // The source language is the given one; titles and synopses pass "auto" through
            // translateSingleViaGoogleGtx.
            val url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=$sourceLang&tl=$targetLang&dt=t&q=$encoded"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/126.0 Mobile Safari/537.36")
                .get()
                .build()
            // use() closes the response. A non-2xx status, an empty body or any exception,
            // including timeouts, yields null.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return null
                parseGoogleGtxResponse(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Expects a top-level array whose first element is a list of segments, each holding translated
     * text at index 0; the segment texts are joined in order.
     */
    internal fun parseGoogleGtxResponse(body: String): String? {
        return try {
            val root = JSONArray(body)
            val segments = root.optJSONArray(0) ?: return null
            val sb = StringBuilder()
            for (i in 0 until segments.length()) {
                val segment = segments.optJSONArray(i) ?: continue
                val chunk = segment.optString(0, "")
                // Skips empty segments and the "null" text that optString yields for a JSON null.
                if (chunk.isNotEmpty() && chunk != "null") {
                    sb.append(chunk)
                }
            }
            sb.toString().trim().takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun translateSingleViaMyMemory(text: String): String? {
        return try {
            val encoded = URLEncoder.encode(text.take(450), "UTF-8")
            // The language pair is fixed to Chinese-to-English, so this is used only as the title
            // and synopsis fallback.
            val url = "https://api.mymemory.translated.net/get?q=$encoded&langpair=zh-CN|en"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "NeliPlay/1.0 Android")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return null
                // Warning text that the service returns in place of a translation is rejected as a
                // failure.
                JSONObject(body).optJSONObject("responseData")
                    ?.optString("translatedText", "")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() && !it.contains("MYMEMORY WARNING", ignoreCase = true) }
            }
        } catch (_: Exception) {
            null
        }
    }

}
