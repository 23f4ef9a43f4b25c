/*
 * Keeps the assistant's long-lived memory in one process-wide singleton: usage counts, genre
 * scores, aliases, watch history, feature switches, endpoint and key settings, a play queue,
 * contacts, reminders, places and a parking note. Each value lives in a private MutableStateFlow
 * and is exposed read-only, so observers see every change at once. initialize loads everything
 * from one SharedPreferences file a single time. After that, every mutator first replaces its
 * flow's value with a new collection, then persists through editPref. Collections are stored as
 * JSON strings and decoded by the lenient parse helpers on load.
 */
package com.example.ai

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * All state is held on this object, so every caller shares the same memory. Mutators work without
 * initialize, but until it runs the flows hold only defaults. A write made before initialize can
 * be overwritten when initialize later loads older stored values.
 */
object NeliAiMemoryStore {

    private const val PREFS_NAME = "neli_ai_brain_memory_v1"
    private const val KEY_CHANNEL_COUNTS_JSON = "channel_play_counts_json"
    private const val KEY_GENRE_COUNTS_JSON = "genre_affinity_counts_json"
    private const val KEY_CUSTOM_ALIASES_JSON = "custom_aliases_json"
    private const val KEY_WATCHED_MOVIES_TS_JSON = "watched_movies_timestamps_json"
    private const val KEY_TOTAL_INTERACTIONS = "total_interactions"
    private const val KEY_HANDS_FREE_ENABLED = "hands_free_enabled"
    const val DEFAULT_NELI_AI_CENTER_URL = "https://ai-center.example/v1/assistant/command"
    private const val KEY_REMOTE_ENDPOINT_URL = "remote_endpoint_url"

    // Custom / default API keys
    private const val KEY_CUSTOM_API_KEY = "custom_neli_ai_api_key"

    // High-level experiences
    private const val KEY_SEQUENCE_QUEUE_JSON = "sequential_play_queue_json"
    private const val KEY_RELATIONSHIPS_JSON = "contact_relationships_json"
    private const val KEY_REMINDERS_JSON = "personal_reminders_json"
    private const val KEY_SAVED_PLACES_JSON = "saved_places_json"
    private const val KEY_PARKING_NOTE = "parking_location_note"
    private const val KEY_PARKING_SAVED_AT_MS = "parking_saved_at_ms"

    private const val KEY_VOICE_REPLY_ENABLED = "voice_reply_enabled"
    private const val KEY_OVERLAY_BALL_ENABLED = "overlay_ball_enabled"
    private const val KEY_LOCK_SCREEN_WAKE_ENABLED = "lock_screen_wake_enabled"
    private const val KEY_VOICE_CANCELLATION_ENABLED = "voice_cancellation_enabled"
    private const val KEY_CAPTIONS_ENABLED = "captions_enabled"
    private const val KEY_POWER_BUTTON_WAKE_ENABLED = "power_button_wake_enabled"

    /**
     * Keys are trimmed, lowercased trigger phrases and values are trimmed target names, as written
     * by teachAlias; keys loaded from storage are used as stored.
     */
    private val _learnedAliases = MutableStateFlow<Map<String, String>>(emptyMap())
    val learnedAliases: StateFlow<Map<String, String>> = _learnedAliases.asStateFlow()

    /**
     * Keys are channel names exactly as passed to recordChannelPlayed, with no trimming or case
     * folding, so "News" and "news" are counted separately.
     */
    private val _channelPlayCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val channelPlayCounts: StateFlow<Map<String, Int>> = _channelPlayCounts.asStateFlow()

    /**
     * Keys are trimmed, lowercased genre names. A play adds 1 per category and an explicit
     * interest adds 2, so one stated interest weighs as much as two plays.
     */
    private val _genreScores = MutableStateFlow<Map<String, Int>>(emptyMap())
    val genreScores: StateFlow<Map<String, Int>> = _genreScores.asStateFlow()

    /**
     * Maps trimmed media ids to the epoch milliseconds of the latest recorded watch; older entries
     * are pruned only when a new watch is recorded.
     */
    private val _watchedMovieTimestamps = MutableStateFlow<Map<String, Long>>(emptyMap())
    val watchedMovieTimestamps: StateFlow<Map<String, Long>> = _watchedMovieTimestamps.asStateFlow()

    private val _totalInteractions = MutableStateFlow(0)
    val totalInteractions: StateFlow<Int> = _totalInteractions.asStateFlow()

    private val _isHandsFreeEnabled = MutableStateFlow(false)
    val isHandsFreeEnabled: StateFlow<Boolean> = _isHandsFreeEnabled.asStateFlow()

    private val _isVoiceReplyEnabled = MutableStateFlow(true)
    val isVoiceReplyEnabled: StateFlow<Boolean> = _isVoiceReplyEnabled.asStateFlow()

    private val _isOverlayBallEnabled = MutableStateFlow(false)
    val isOverlayBallEnabled: StateFlow<Boolean> = _isOverlayBallEnabled.asStateFlow()

    private val _isLockScreenWakeEnabled = MutableStateFlow(false)
    val isLockScreenWakeEnabled: StateFlow<Boolean> = _isLockScreenWakeEnabled.asStateFlow()

    private val _isVoiceCancellationEnabled = MutableStateFlow(true)
    val isVoiceCancellationEnabled: StateFlow<Boolean> = _isVoiceCancellationEnabled.asStateFlow()

    private val _isCaptionsEnabled = MutableStateFlow(true)
    val isCaptionsEnabled: StateFlow<Boolean> = _isCaptionsEnabled.asStateFlow()

    private val _isPowerButtonWakeEnabled = MutableStateFlow(true)
    val isPowerButtonWakeEnabled: StateFlow<Boolean> = _isPowerButtonWakeEnabled.asStateFlow()

    /**
     * Starts at the built-in default and falls back to it only when the preference key is absent;
     * a stored empty string is kept as empty.
     */
    private val _remoteEndpointUrl = MutableStateFlow(DEFAULT_NELI_AI_CENTER_URL)
    val remoteEndpointUrl: StateFlow<String> = _remoteEndpointUrl.asStateFlow()

    private val _customApiKey = MutableStateFlow("")
    val customApiKey: StateFlow<String> = _customApiKey.asStateFlow()

    private val _sequentialPlayQueueIds = MutableStateFlow<List<String>>(emptyList())
    val sequentialPlayQueueIds: StateFlow<List<String>> = _sequentialPlayQueueIds.asStateFlow()

    private val _contactRelationships = MutableStateFlow<Map<String, String>>(emptyMap())
    val contactRelationships: StateFlow<Map<String, String>> = _contactRelationships.asStateFlow()

    private val _reminders = MutableStateFlow<List<String>>(emptyList())
    val reminders: StateFlow<List<String>> = _reminders.asStateFlow()

    private val _savedPlaces = MutableStateFlow<Map<String, String>>(emptyMap())
    val savedPlaces: StateFlow<Map<String, String>> = _savedPlaces.asStateFlow()

    private val _parkingNote = MutableStateFlow("")
    val parkingNote: StateFlow<String> = _parkingNote.asStateFlow()

    // Trigger flow for opening dictation
    private val _openDictationTrigger = MutableStateFlow(0)
    val openDictationTrigger: StateFlow<Int> = _openDictationTrigger.asStateFlow()

    fun requestOpenDictation() {
        _openDictationTrigger.value = _openDictationTrigger.value + 1
    }

    // Transient conversational state
    @Volatile var lastSuggestedMovieIds: List<String> = emptyList()
    @Volatile var lastPendingConversationTopic: String = ""
    @Volatile var lastPendingPayload: String = ""
    @Volatile var lastFocusedMediaId: String = ""
    @Volatile var lastListedDownloadIds: List<String> = emptyList()

    /**
     * Volatile so the unlocked first check in initialize sees a value set under the lock on
     * another thread.
     */
    @Volatile private var initialized = false
    /**
     * 30 days in milliseconds, 30 × 86,400,000 = 2,592,000,000.
     */
    const val THIRTY_DAYS_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * Uses double-checked locking: the fast check skips the lock once loading is done, and the
     * second check inside synchronized stops two racing callers from loading twice. The
     * application context is used, so a passed Activity is not kept.
     */
    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            try {
                val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                _channelPlayCounts.value = parseIntMap(prefs.getString(KEY_CHANNEL_COUNTS_JSON, null))
                _genreScores.value = parseIntMap(prefs.getString(KEY_GENRE_COUNTS_JSON, null))
                _learnedAliases.value = parseStringMap(prefs.getString(KEY_CUSTOM_ALIASES_JSON, null))
                _watchedMovieTimestamps.value = parseLongMap(prefs.getString(KEY_WATCHED_MOVIES_TS_JSON, null))
                _totalInteractions.value = prefs.getInt(KEY_TOTAL_INTERACTIONS, 0)
                _isHandsFreeEnabled.value = prefs.getBoolean(KEY_HANDS_FREE_ENABLED, false)
                _isVoiceReplyEnabled.value = prefs.getBoolean(KEY_VOICE_REPLY_ENABLED, true)
                _isOverlayBallEnabled.value = prefs.getBoolean(KEY_OVERLAY_BALL_ENABLED, false)
                _isLockScreenWakeEnabled.value = prefs.getBoolean(KEY_LOCK_SCREEN_WAKE_ENABLED, false)
                _isVoiceCancellationEnabled.value = prefs.getBoolean(KEY_VOICE_CANCELLATION_ENABLED, true)
                _isCaptionsEnabled.value = prefs.getBoolean(KEY_CAPTIONS_ENABLED, true)
                _isPowerButtonWakeEnabled.value = prefs.getBoolean(KEY_POWER_BUTTON_WAKE_ENABLED, true)
                // getString returns null only when the key was never written, so this falls back
                // to the default just in that case.
                _remoteEndpointUrl.value = prefs.getString(KEY_REMOTE_ENDPOINT_URL, null) ?: DEFAULT_NELI_AI_CENTER_URL
                _customApiKey.value = prefs.getString(KEY_CUSTOM_API_KEY, "") ?: ""
                _sequentialPlayQueueIds.value = parseStringList(prefs.getString(KEY_SEQUENCE_QUEUE_JSON, null))
                _contactRelationships.value = parseStringMap(prefs.getString(KEY_RELATIONSHIPS_JSON, null))
                _reminders.value = parseStringList(prefs.getString(KEY_REMINDERS_JSON, null))
                _savedPlaces.value = parseStringMap(prefs.getString(KEY_SAVED_PLACES_JSON, null))
                _parkingNote.value = prefs.getString(KEY_PARKING_NOTE, "") ?: ""
                parkingSavedAtMs = prefs.getLong(KEY_PARKING_SAVED_AT_MS, 0L)
                initialized = true
            } catch (e: Exception) {
                // Load failures leave the defaults in place
                initialized = true
            }
        }
    }

    /**
     * Plain timestamp rather than a flow, so changes are not observable. It stays 0 until
     * saveParkingNote or a stored value sets it.
     */
    @Volatile var parkingSavedAtMs: Long = 0L

    /**
     * A trimmed custom key wins whenever it is non-blank; otherwise the result comes from the
     * built-in literal check below.
     */
    fun resolveApiKey(): String {
        val custom = _customApiKey.value.trim()
        if (custom.isNotBlank()) {
            return custom
        }
        // Fallback to the built-in default key unless it is still a placeholder
        val defaultKey = try {
            "YOUR_NELI_AI_API_KEY".trim()
        } catch (_: Throwable) {
            ""
        }
        if (defaultKey.isNotBlank() && !defaultKey.startsWith("YOUR_", ignoreCase = true)) {
            return defaultKey
        }
        return ""
    }

    /**
     * Whitespace is trimmed before both the flow and storage see the key, so an all-space input
     * stores and exposes an empty string.
     */
    fun setCustomApiKey(context: Context?, rawKey: String) {
        val clean = rawKey.trim()
        _customApiKey.value = clean
        editPref(context) { putString(KEY_CUSTOM_API_KEY, clean) }
    }

    fun recordInteraction(context: Context?) {
        val counts = _totalInteractions.value + 1
        _totalInteractions.value = counts
        editPref(context) { putInt(KEY_TOTAL_INTERACTIONS, counts) }
    }

    /**
     * A blank channel name records nothing, not even genres. Categories are trimmed and
     * lowercased, and a category repeated in the list counts once per occurrence. Example: a
     * channel with categories ["Sports", " sports "] adds 1 to the channel and 2 to "sports". Both
     * maps are written in one editor, so the two keys are applied together.
     */
    fun recordChannelPlayed(context: Context?, channelName: String, categories: List<String>) {
        if (channelName.isBlank()) return
        val currentChannels = _channelPlayCounts.value.toMutableMap()
        currentChannels[channelName] = (currentChannels[channelName] ?: 0) + 1
        _channelPlayCounts.value = currentChannels

        val currentGenres = _genreScores.value.toMutableMap()
        for (cat in categories) {
            if (cat.isNotBlank()) {
                val key = cat.trim().lowercase(Locale.ROOT)
                currentGenres[key] = (currentGenres[key] ?: 0) + 1
            }
        }
        _genreScores.value = currentGenres

        editPref(context) {
            putString(KEY_CHANNEL_COUNTS_JSON, serializeIntMap(currentChannels))
            putString(KEY_GENRE_COUNTS_JSON, serializeIntMap(currentGenres))
        }
    }

    /**
     * The new timestamp is written before pruning, so the entry just recorded always survives.
     * Example: with nowMs = 100 days in ms, an entry from day 5 is 95 days old, which is over
     * 7,776,000,000 ms, so it is removed. An entry from day 20 is 80 days old and is kept.
     * Timestamps later than nowMs give a negative age and are never pruned.
     */
    fun recordMovieWatched(context: Context?, mediaId: String, nowMs: Long = System.currentTimeMillis()) {
        val cleanId = mediaId.trim()
        if (cleanId.isBlank()) return
        val current = _watchedMovieTimestamps.value.toMutableMap()
        current[cleanId] = nowMs
        // Purge expired timestamps > 90 days
        val ninetyDaysMs = 90L * 24 * 60 * 60 * 1000
        current.entries.removeAll { (nowMs - it.value) > ninetyDaysMs }
        _watchedMovieTimestamps.value = current
        editPref(context) {
            putString(KEY_WATCHED_MOVIES_TS_JSON, serializeLongMap(current))
        }
    }

    /**
     * The cutoff is inclusive: an entry exactly 30 days old is included. Nothing is removed here,
     * so callers can pass any nowMs.
     */
    fun getWatchedMovieIdsWithin30Days(nowMs: Long = System.currentTimeMillis()): Set<String> {
        val cutoff = nowMs - THIRTY_DAYS_MS
        return _watchedMovieTimestamps.value.filterValues { it >= cutoff }.keys
    }

    /**
     * Adds 2 to the genre score, versus 1 per play in recordChannelPlayed. Example: "Drama "
     * becomes key "drama" and goes from 3 to 5.
     */
    fun recordGenreInterest(context: Context?, genre: String) {
        val key = genre.trim().lowercase(Locale.ROOT)
        if (key.isBlank()) return
        val current = _genreScores.value.toMutableMap()
        current[key] = (current[key] ?: 0) + 2
        _genreScores.value = current
        editPref(context) { putString(KEY_GENRE_COUNTS_JSON, serializeIntMap(current)) }
    }

    /**
     * Returns false, changing nothing, when either side is shorter than two characters after
     * trimming. An existing trigger is overwritten with the new target, so each trigger maps to
     * exactly one name.
     */
    fun teachAlias(context: Context?, triggerPhrase: String, targetName: String): Boolean {
        val triggerKey = triggerPhrase.trim().lowercase(Locale.ROOT)
        val targetClean = targetName.trim()
        if (triggerKey.length < 2 || targetClean.length < 2) return false

        val current = _learnedAliases.value.toMutableMap()
        current[triggerKey] = targetClean
        _learnedAliases.value = current
        editPref(context) { putString(KEY_CUSTOM_ALIASES_JSON, serializeStringMap(current)) }
        return true
    }

    /**
     * The trigger is normalized the same way as in teachAlias. Storage is written only when an
     * entry was actually removed.
     */
    fun removeAlias(context: Context?, triggerPhrase: String) {
        val triggerKey = triggerPhrase.trim().lowercase(Locale.ROOT)
        val current = _learnedAliases.value.toMutableMap()
        if (current.remove(triggerKey) != null) {
            _learnedAliases.value = current
            editPref(context) { putString(KEY_CUSTOM_ALIASES_JSON, serializeStringMap(current)) }
        }
    }

    fun setHandsFreeEnabled(context: Context?, enabled: Boolean) {
        _isHandsFreeEnabled.value = enabled
        editPref(context) { putBoolean(KEY_HANDS_FREE_ENABLED, enabled) }
    }

    fun setVoiceReplyEnabled(context: Context?, enabled: Boolean) {
        _isVoiceReplyEnabled.value = enabled
        editPref(context) { putBoolean(KEY_VOICE_REPLY_ENABLED, enabled) }
    }

    fun setOverlayBallEnabled(context: Context?, enabled: Boolean) {
        _isOverlayBallEnabled.value = enabled
        editPref(context) { putBoolean(KEY_OVERLAY_BALL_ENABLED, enabled) }
    }

    fun setLockScreenWakeEnabled(context: Context?, enabled: Boolean) {
        _isLockScreenWakeEnabled.value = enabled
        editPref(context) { putBoolean(KEY_LOCK_SCREEN_WAKE_ENABLED, enabled) }
    }

    fun setVoiceCancellationEnabled(context: Context?, enabled: Boolean) {
        _isVoiceCancellationEnabled.value = enabled
        editPref(context) { putBoolean(KEY_VOICE_CANCELLATION_ENABLED, enabled) }
    }

    fun setCaptionsEnabled(context: Context?, enabled: Boolean) {
        _isCaptionsEnabled.value = enabled
        editPref(context) { putBoolean(KEY_CAPTIONS_ENABLED, enabled) }
    }

    fun setPowerButtonWakeEnabled(context: Context?, enabled: Boolean) {
        _isPowerButtonWakeEnabled.value = enabled
        editPref(context) { putBoolean(KEY_POWER_BUTTON_WAKE_ENABLED, enabled) }
    }

    /**
     * Blank ids are dropped and duplicates collapse to their first position. Example: ["a", "",
     * "b", "a"] becomes ["a", "b"]. The list replaces any existing queue rather than appending to
     * it.
     */
    fun setSequentialPlayQueue(context: Context?, mediaIds: List<String>) {
        val clean = mediaIds.filter { it.isNotBlank() }.distinct()
        _sequentialPlayQueueIds.value = clean
        editPref(context) {
            val array = JSONArray(clean)
            putString(KEY_SEQUENCE_QUEUE_JSON, array.toString())
        }
    }

    /**
     * Works as a FIFO queue: it returns the head and persists the rest. It returns null on an
     * empty queue without touching storage.
     */
    fun popNextFromSequentialQueue(context: Context?): String? {
        val current = _sequentialPlayQueueIds.value
        if (current.isEmpty()) return null
        val next = current.first()
        val remaining = current.drop(1)
        _sequentialPlayQueueIds.value = remaining
        editPref(context) {
            val array = JSONArray(remaining)
            putString(KEY_SEQUENCE_QUEUE_JSON, array.toString())
        }
        return next
    }

    /**
     * Returns false and keeps the old URL when a non-empty value lacks the https scheme, checked
     * case-insensitively. An empty string is accepted and stored, and a stored value is kept on
     * load, so the default does not come back by itself.
     */
    fun setRemoteEndpointUrl(context: Context?, rawUrl: String): Boolean {
        val clean = rawUrl.trim()
        if (clean.isNotEmpty() && !clean.startsWith("https://", ignoreCase = true)) {
            return false // Enforce HTTPS-only policy
        }
        _remoteEndpointUrl.value = clean
        editPref(context) { putString(KEY_REMOTE_ENDPOINT_URL, clean) }
        return true
    }

    /**
     * The sort is stable, so channels with equal counts keep the map's iteration order. A negative
     * limit makes take throw IllegalArgumentException.
     */
    fun topWatchedChannels(limit: Int = 5): List<Pair<String, Int>> {
        return _channelPlayCounts.value.entries
            .sortedByDescending { it.value }
            .take(limit)
            .map { it.key to it.value }
    }

    /**
     * Returns only genre names, highest score first. Ties keep map order, and a negative limit
     * throws as in topWatchedChannels.
     */
    fun topFavoriteGenres(limit: Int = 3): List<String> {
        return _genreScores.value.entries
            .sortedByDescending { it.value }
            .take(limit)
            .map { it.key }
    }

    // --- Personal Assistant ---

    fun saveRelationship(context: Context?, relationship: String, personName: String) {
        // The relationship is trimmed and lowercased so lookups in resolveRelationshipName match
        // regardless of case. A blank relationship or name leaves memory untouched, and a repeated
        // relationship replaces the earlier name.
        val r = relationship.trim().lowercase(Locale.ROOT)
        val name = personName.trim()
        if (r.isNotBlank() && name.isNotBlank()) {
            val current = _contactRelationships.value.toMutableMap()
            current[r] = name
            _contactRelationships.value = current
            editPref(context) { putString(KEY_RELATIONSHIPS_JSON, serializeStringMap(current)) }
        }
    }

    fun resolveRelationshipName(rawQuery: String): String? {
        val cleanQuery = rawQuery.trim().lowercase(Locale.ROOT)
        // The prefixes are removed in this order and only at the start. Example: "My Mom " becomes
        // "mom".
        val normalized = cleanQuery.removePrefix("my ").removePrefix("wangu ").trim()
        // An exact key match is tried first. Otherwise the first stored key, in map iteration
        // order, that appears anywhere inside the query wins. Example: "call mom now" has no exact
        // match but contains "mom", so it returns that entry's name. It returns null when nothing
        // matches.
        return _contactRelationships.value[normalized] ?: _contactRelationships.value.entries.find { normalized.contains(it.key) }?.value
    }

    /**
     * distinct keeps the first occurrence, so re-adding an existing reminder does not move it to
     * the end. takeLast(30) then keeps the newest 30. Example: 30 stored plus one new gives 31,
     * and the oldest is dropped.
     */
    fun addReminder(context: Context?, reminderText: String) {
        val clean = reminderText.trim()
        if (clean.isBlank()) return
        val current = _reminders.value.toMutableList()
        current.add(clean)
        val finalList = current.distinct().takeLast(30)
        _reminders.value = finalList
        editPref(context) {
            val array = JSONArray(finalList)
            putString(KEY_REMINDERS_JSON, array.toString())
        }
    }

    fun clearReminders(context: Context?) {
        _reminders.value = emptyList()
        editPref(context) { putString(KEY_REMINDERS_JSON, "[]") }
    }

    /**
     * Labels are trimmed and lowercased, as in getPlaceAddress, so "Home" and "home " name the
     * same place. A blank label or address is ignored.
     */
    fun savePlaceAddress(context: Context?, label: String, address: String) {
        val clean = label.trim().lowercase(Locale.ROOT)
        val addr = address.trim()
        if (clean.isNotBlank() && addr.isNotBlank()) {
            val current = _savedPlaces.value.toMutableMap()
            current[clean] = addr
            _savedPlaces.value = current
            editPref(context) { putString(KEY_SAVED_PLACES_JSON, serializeStringMap(current)) }
        }
    }

    /**
     * Returns an empty string rather than null when the label is unknown.
     */
    fun getPlaceAddress(label: String): String {
        val clean = label.trim().lowercase(Locale.ROOT)
        return _savedPlaces.value[clean] ?: ""
    }

    /**
     * A blank note is ignored and the previous note and time remain. The note and its timestamp
     * are written in one editor, so they are applied together.
     */
    fun saveParkingNote(context: Context?, note: String, nowMs: Long = System.currentTimeMillis()) {
        val clean = note.trim()
        if (clean.isBlank()) return
        _parkingNote.value = clean
        parkingSavedAtMs = nowMs
        editPref(context) {
            putString(KEY_PARKING_NOTE, clean)
            putLong(KEY_PARKING_SAVED_AT_MS, nowMs)
        }
    }

    // Helper for clean tests
    fun resetMemoryForTesting() {
        _learnedAliases.value = emptyMap()
        _channelPlayCounts.value = emptyMap()
        _genreScores.value = emptyMap()
        _watchedMovieTimestamps.value = emptyMap()
        _totalInteractions.value = 0
        _isHandsFreeEnabled.value = false
        _isVoiceReplyEnabled.value = true
        _isOverlayBallEnabled.value = false
        _isLockScreenWakeEnabled.value = false
        _isVoiceCancellationEnabled.value = true
        _isCaptionsEnabled.value = true
        _isPowerButtonWakeEnabled.value = true
        _remoteEndpointUrl.value = DEFAULT_NELI_AI_CENTER_URL
        _customApiKey.value = ""
        _sequentialPlayQueueIds.value = emptyList()
        _contactRelationships.value = emptyMap()
        _reminders.value = emptyList()
        _savedPlaces.value = emptyMap()
        _parkingNote.value = ""
        parkingSavedAtMs = 0L
        lastSuggestedMovieIds = emptyList()
        lastPendingConversationTopic = ""
        lastPendingPayload = ""
        lastFocusedMediaId = ""
        lastListedDownloadIds = emptyList()
        initialized = false
    }

    /**
     * A null context means in-memory only, and the change is lost when the process ends. apply
     * commits asynchronously, and any exception, including from the block itself, is swallowed, so
     * callers cannot tell that a write failed.
     */
    private fun editPref(context: Context?, block: SharedPreferences.Editor.() -> Unit) {
        if (context == null) return
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.block()
            editor.apply()
        } catch (e: Throwable) {
            // Write failures are ignored
        }
    }

    /**
     * Malformed JSON yields an empty map, and a value that is not a number becomes 0 through
     * optInt.
     */
    private fun parseIntMap(raw: String?): Map<String, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = mutableMapOf<String, Int>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = json.optInt(key, 0)
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Same lenient rules as parseIntMap, with a non-numeric value becoming 0L.
     */
    private fun parseLongMap(raw: String?): Map<String, Long> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = mutableMapOf<String, Long>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = json.optLong(key, 0L)
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Entries whose value is blank are dropped, so an alias, relationship or place cannot load
     * with an empty target.
     */
    private fun parseStringMap(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = mutableMapOf<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.optString(key, "")
                if (value.isNotBlank()) map[key] = value
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Blank elements are skipped, and malformed JSON yields an empty list.
     */
    private fun parseStringList(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            val list = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val str = array.optString(i, "")
                if (str.isNotBlank()) list.add(str)
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes each entry as a JSON number, which parseIntMap reads back.
     */
    private fun serializeIntMap(map: Map<String, Int>): String {
        return JSONObject().apply {
            for ((k, v) in map) put(k, v)
        }.toString()
    }

    private fun serializeLongMap(map: Map<String, Long>): String {
        return JSONObject().apply {
            for ((k, v) in map) put(k, v)
        }.toString()
    }

    /**
     * Writes each entry as a JSON string; blank values written here are dropped again by
     * parseStringMap on load.
     */
    private fun serializeStringMap(map: Map<String, String>): String {
        return JSONObject().apply {
            for ((k, v) in map) put(k, v)
        }.toString()
    }
}
