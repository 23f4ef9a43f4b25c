/*
 * Keeps an observable in-memory copy of the user's resume history, star ratings and account
 * preferences, backed by one SharedPreferences file. initialize loads all three once, and every
 * public mutator calls it first. Each mutator then replaces the StateFlow value with a new list or
 * a copied state and writes it back with apply(). Resume history and ratings are stored as JSON
 * arrays under single string keys, newest first, deduplicated by id and capped in length. Pure
 * helpers for time formatting, Home-row filtering, loyalty points and tier labels sit alongside.
 */
package com.example.data

import android.content.Context
import com.example.player.LivePlayerController
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object NeliWatchProgressManager {
    private const val PREFS_NAME = "neli_watch_progress_prefs"
    private const val KEY_CONTINUE_WATCHING = "continue_watching_json"
    private const val KEY_RATINGS = "user_ratings_json"
    private const val KEY_AUDIO_PREF = "audio_preference"
    private const val KEY_NOTIF_MOVIES = "notif_daily_movies_enabled"
    private const val KEY_NOTIF_SPORTS = "notif_live_sports_enabled"
    private const val KEY_NOTIF_SOUND = "notif_sound_enabled"

    /**
     * Cap on stored resume entries; because the new entry is placed first before taking 40, the
     * oldest entry is the one that falls off.
     */
    private const val MAX_CONTINUE_ITEMS = 40

    /** "Continue Watching" on Home only shows resumes from this rolling window (24 hours). */
    const val HOME_CONTINUE_WATCHING_TTL_MS: Long = 24 * 60 * 60 * 1000L

    private val _continueWatching = MutableStateFlow<List<ContinueWatchingEntry>>(emptyList())
    val continueWatching: StateFlow<List<ContinueWatchingEntry>> = _continueWatching.asStateFlow()

    /** Subset of [continueWatching] for Home row — non-live items last updated within 24h. */
    fun filterRecentForHomeContinueWatching(
        entries: List<ContinueWatchingEntry>,
        nowMs: Long = System.currentTimeMillis()
    ): List<ContinueWatchingEntry> {
        // An entry passes only if it is not live, has a nonzero timestamp, and is at most 24 hours
        // old, inclusive. Entries loaded without updatedAtMs get 0 and are therefore always
        // excluded. An entry updated 23h59m ago is kept, and one updated 24h plus 1 ms ago is
        // dropped.
        return entries.filter { entry ->
            !entry.isLiveBroadcast &&
                entry.updatedAtMs > 0L &&
                (nowMs - entry.updatedAtMs) <= HOME_CONTINUE_WATCHING_TTL_MS
        }
    }

    private val _userRatings = MutableStateFlow<List<UserMediaRating>>(emptyList())
    val userRatings: StateFlow<List<UserMediaRating>> = _userRatings.asStateFlow()

    private val _preferences = MutableStateFlow(AccountPreferencesState())
    val preferences: StateFlow<AccountPreferencesState> = _preferences.asStateFlow()

    /**
     * Set only after all three loads succeed; if any read throws, the flag stays false and the
     * next call retries the whole load.
     */
    @Volatile
    private var initialized = false

    /**
     * Reads from the application context so no Activity is held. It is a no-op after the first
     * successful load, which makes it cheap to call at the start of every method.
     */
    fun initialize(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        try {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key yields null, which the parser turns into an empty list.
            _continueWatching.value = parseContinueWatching(prefs.getString(KEY_CONTINUE_WATCHING, null))
            _userRatings.value = parseRatings(prefs.getString(KEY_RATINGS, null))
            _preferences.value = AccountPreferencesState(
                audioPreference = prefs.getString(KEY_AUDIO_PREF, "AUTO") ?: "AUTO",
                dailyMovieNotificationsEnabled = prefs.getBoolean(KEY_NOTIF_MOVIES, true),
                liveSportsNotificationsEnabled = prefs.getBoolean(KEY_NOTIF_SPORTS, true),
                notificationSoundEnabled = prefs.getBoolean(KEY_NOTIF_SOUND, true)
            )
            // Reached only when every read above succeeded; otherwise the flows keep their
            // previous values.
            initialized = true
        } catch (e: Exception) {
            // Safe fallback to default states
        }
    }

    fun recordPlaybackProgress(
        context: Context,
        id: String,
        title: String,
        subtitle: String = "",
        posterUrl: String,
        genre: String = "",
        isLiveBroadcast: Boolean = false,
        positionMs: Long,
        durationMs: Long,
        streamUrl: String = "",
        seriesId: String = "",
        isSeries: Boolean = false
    ) {
        // Blank ids or titles are ignored, matching the parser, which drops such entries on load.
        if (id.isBlank() || title.isBlank()) return
        // A private session (the account's network settings) keeps no history.
        if (LivePlayerController.networkPreferences(context).getBoolean(LivePlayerController.KEY_PRIVATE_SESSION, false)) return
        initialize(context)

        // Negative inputs clamp to 0, so the percentage and labels below never go negative.
        val safePosition = positionMs.coerceAtLeast(0L)
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Live items always get 100. With a known duration over one second, the integer percentage
        // is clamped to 1..99, so 90 000 of 120 000 ms gives 75, and 119 900 of 120 000 gives 99
        // rather than 100. Without a usable duration, any progress gives 5 and none gives 1.
        val progressPercent = if (isLiveBroadcast) {
            100
        } else if (safeDuration > 1000L) {
            ((safePosition * 100L) / safeDuration).toInt().coerceIn(1, 99)
        } else if (safePosition > 0L) {
            5
        } else {
            1
        }

        // For the 75% example this yields "Stopped at 01:30 / 02:00 • 75%".
        val lastLineLabel = if (isLiveBroadcast) {
            "Live TV • Watched recently"
        } else if (safeDuration > 1000L) {
            "Stopped at ${formatTimeMs(safePosition)} / ${formatTimeMs(safeDuration)} • $progressPercent%"
        } else {
            "Stopped at ${formatTimeMs(safePosition)} • $progressPercent%"
        }

        // Used only when the caller passes a blank genre; live takes precedence over isSeries.
        val fallbackGenre = genre.ifBlank {
            if (isLiveBroadcast) "Live TV" else if (isSeries) "Series" else "Movie"
        }

        val entry = ContinueWatchingEntry(
            id = id,
            title = title,
            subtitle = subtitle,
            posterUrl = posterUrl,
            genre = fallbackGenre,
            isLiveBroadcast = isLiveBroadcast,
            lastPositionMs = safePosition,
            durationMs = safeDuration,
            progressPercent = progressPercent,
            lastLineLabel = lastLineLabel,
            updatedAtMs = System.currentTimeMillis(),
            streamUrl = streamUrl,
            seriesId = seriesId,
            isSeries = isSeries
        )

        // Deduplicate and put recent at the top
        val currentList = mutableListOf(entry)
        // Dropping any older entry with the same id and prepending the new one moves a replayed
        // title to the top, keeping the list ordered newest first.
        currentList.addAll(_continueWatching.value.filter { it.id != id })

        // Limit list size
        val finalized = currentList.take(MAX_CONTINUE_ITEMS)
        // The flow is updated before persisting. Persistence swallows its own errors, so observers
        // always see the new list.
        _continueWatching.value = finalized
        persistContinueWatching(context.applicationContext, finalized)
    }

    /**
     * The list is rewritten to storage even when no entry had that id.
     */
    fun removeContinueWatching(context: Context, id: String) {
        if (id.isBlank()) return
        initialize(context)
        val next = _continueWatching.value.filter { it.id != id }
        _continueWatching.value = next
        persistContinueWatching(context.applicationContext, next)
    }

    /**
     * Clears resume history only; ratings and preferences are left untouched.
     */
    fun clearAllWatchHistory(context: Context) {
        initialize(context)
        _continueWatching.value = emptyList()
        persistContinueWatching(context.applicationContext, emptyList())
    }

    /**
     * Returns 0, meaning start from the beginning, when there is no entry, the entry is live, or
     * progress is at least 96%. Since recorded percentages top out at 99, 96–99 counts as
     * finished: 116 000 of 120 000 ms is 96, so playback restarts.
     */
    fun getResumePositionMs(context: Context, id: String): Long {
        initialize(context)
        val entry = _continueWatching.value.firstOrNull { it.id == id && !it.isLiveBroadcast }
            ?: return 0L
        if (entry.progressPercent >= 96) return 0L
        // Resume from exactly where they left off.
        return entry.lastPositionMs.coerceAtLeast(0L)
    }

    /**
     * Stars are clamped to 1..5, so 0 becomes 1 and 7 becomes 5. The list is kept newest first,
     * one rating per mediaId, capped at 25.
     */
    fun saveUserRating(context: Context, mediaId: String, title: String, stars: Int) {
        if (mediaId.isBlank()) return
        initialize(context)
        val safeStars = stars.coerceIn(1, 5)
        val rating = UserMediaRating(
            mediaId = mediaId,
            title = title,
            stars = safeStars,
            updatedAtMs = System.currentTimeMillis()
        )

        val current = mutableListOf(rating)
        current.addAll(_userRatings.value.filter { it.mediaId != mediaId })
        val finalized = current.take(25)

        _userRatings.value = finalized
        persistRatings(context.applicationContext, finalized)
    }

    /** The language code of the audio the account chose; null for AUTO, which keeps the stream's default. */
    fun preferredAudioLanguage(): String? = when (_preferences.value.audioPreference) {
        "SWAHILI" -> "sw"
        "ENGLISH" -> "en"
        else -> null
    }

    /**
     * The value is stored as given; "AUTO" appears only as the default when nothing was stored.
     */
    fun setAudioPreference(context: Context, pref: String) {
        initialize(context)
        val nextState = _preferences.value.copy(audioPreference = pref)
        _preferences.value = nextState
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_AUDIO_PREF, pref).apply()
    }

    /**
     * The default arguments read the current state when the call is made, so passing a single
     * toggle keeps the other two.
     */
    fun setNotificationToggles(
        context: Context,
        dailyMovies: Boolean = run { initialize(context); _preferences.value.dailyMovieNotificationsEnabled },
        liveSports: Boolean = run { initialize(context); _preferences.value.liveSportsNotificationsEnabled },
        soundEnabled: Boolean = run { initialize(context); _preferences.value.notificationSoundEnabled }
    ) {
        initialize(context)
        val nextState = _preferences.value.copy(
            dailyMovieNotificationsEnabled = dailyMovies,
            liveSportsNotificationsEnabled = liveSports,
            notificationSoundEnabled = soundEnabled
        )
        _preferences.value = nextState
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // All three booleans go in one edit, so they are written together.
        prefs.edit()
            .putBoolean(KEY_NOTIF_MOVIES, dailyMovies)
            .putBoolean(KEY_NOTIF_SPORTS, liveSports)
            .putBoolean(KEY_NOTIF_SOUND, soundEnabled)
            .apply()
    }

    /**
     * Premium overrides points. Thresholds are inclusive: 600 gives Cinema Gold, 599 and 300 give
     * Cinema Silver, and 299 gives Neli Explorer.
     */
    fun resolveLoyaltyTierLabel(points: Int, isPremium: Boolean): String {
        if (isPremium) return "VIP Gold Member"
        return when {
            points >= 600 -> "Cinema Gold"
            points >= 300 -> "Cinema Silver"
            else -> "Neli Explorer"
        }
    }

    /**
     * Truncates to whole seconds and adds an hours field only when needed: 3 725 000 ms becomes
     * "1:02:05", 90 000 ms becomes "01:30", and negative values show "00:00". Locale.US keeps the
     * digits ASCII regardless of device locale.
     */
    fun formatTimeMs(ms: Long): String {
        val seconds = (ms / 1000L).coerceAtLeast(0L)
        val hours = seconds / 3600L
        val minutes = (seconds % 3600L) / 60L
        val remainingSeconds = seconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds)
        }
    }

    /**
     * Each field is written under its property name, and these keys must match the ones
     * parseContinueWatching reads. Any exception is swallowed and nothing is written.
     */
    private fun persistContinueWatching(context: Context, items: List<ContinueWatchingEntry>) {
        try {
            val array = JSONArray()
            items.forEach { item ->
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("subtitle", item.subtitle)
                    put("posterUrl", item.posterUrl)
                    put("genre", item.genre)
                    put("isLiveBroadcast", item.isLiveBroadcast)
                    put("lastPositionMs", item.lastPositionMs)
                    put("durationMs", item.durationMs)
                    put("progressPercent", item.progressPercent)
                    put("lastLineLabel", item.lastLineLabel)
                    put("updatedAtMs", item.updatedAtMs)
                    put("streamUrl", item.streamUrl)
                    put("seriesId", item.seriesId)
                    put("isSeries", item.isSeries)
                }
                array.put(obj)
            }
            // The whole list replaces the previous value of the single key.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CONTINUE_WATCHING, array.toString())
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Malformed JSON yields an empty list. Non-object elements and entries with a blank id or
     * title are skipped. Missing fields fall back to defaults, and progress is clamped to 1..100
     * so the live value of 100 survives a round trip.
     */
    private fun parseContinueWatching(raw: String?): List<ContinueWatchingEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            val items = mutableListOf<ContinueWatchingEntry>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val id = obj.optString("id")
                val title = obj.optString("title")
                if (id.isBlank() || title.isBlank()) continue
                items.add(
                    ContinueWatchingEntry(
                        id = id,
                        title = title,
                        subtitle = obj.optString("subtitle"),
                        posterUrl = obj.optString("posterUrl"),
                        genre = obj.optString("genre", "Movie"),
                        isLiveBroadcast = obj.optBoolean("isLiveBroadcast", false),
                        lastPositionMs = obj.optLong("lastPositionMs", 0L),
                        durationMs = obj.optLong("durationMs", 0L),
                        progressPercent = obj.optInt("progressPercent", 1).coerceIn(1, 100),
                        lastLineLabel = obj.optString("lastLineLabel"),
                        updatedAtMs = obj.optLong("updatedAtMs", 0L),
                        streamUrl = obj.optString("streamUrl"),
                        seriesId = obj.optString("seriesId"),
                        isSeries = obj.optBoolean("isSeries", false)
                    )
                )
            }
            items
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Mirrors persistContinueWatching for ratings, using the keys that parseRatings reads.
     */
    private fun persistRatings(context: Context, items: List<UserMediaRating>) {
        try {
            val array = JSONArray()
            items.forEach { item ->
                val obj = JSONObject().apply {
                    put("mediaId", item.mediaId)
                    put("title", item.title)
                    put("stars", item.stars)
                    put("updatedAtMs", item.updatedAtMs)
                }
                array.put(obj)
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RATINGS, array.toString())
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Same skip-and-default rules as parseContinueWatching. A missing stars field defaults to 5,
     * and any value is clamped to 1..5.
     */
    private fun parseRatings(raw: String?): List<UserMediaRating> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            val items = mutableListOf<UserMediaRating>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val mediaId = obj.optString("mediaId")
                if (mediaId.isBlank()) continue
                items.add(
                    UserMediaRating(
                        mediaId = mediaId,
                        title = obj.optString("title"),
                        stars = obj.optInt("stars", 5).coerceIn(1, 5),
                        updatedAtMs = obj.optLong("updatedAtMs", 0L)
                    )
                )
            }
            items
        } catch (e: Exception) {
            emptyList()
        }
    }
    /**
     * Counts default to the current sizes of the two flows. For example, 2 watchlist, 1 download,
     * 3 resume entries and 4 ratings give 40+35+135+120 = 330, plus a base of 120 for 450. Premium
     * adds 500, giving 950.
     */
    fun computeLoyaltyPoints(
        watchlistCount: Int,
        downloadsCount: Int,
        continueWatchingCount: Int = _continueWatching.value.size,
        ratingsCount: Int = _userRatings.value.size,
        isPremium: Boolean
    ): Int {
        val basePoints = (watchlistCount * 20) + (downloadsCount * 35) + (continueWatchingCount * 45) + (ratingsCount * 30)
        return basePoints + 120 + (if (isPremium) 500 else 0)
    }
}
