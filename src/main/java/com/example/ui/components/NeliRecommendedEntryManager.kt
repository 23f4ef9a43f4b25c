/*
 * Decides when a daily recommendation popup is due and which catalog item it shows, keeping all
 * state in one private SharedPreferences file. Times are read in East Africa Time.
 * getActivePopupSlotIfDue returns an hour only if it is a fixed slot hour whose per-day key is not
 * yet set. markSlotHandled or markOverlayShown then sets that key and stores the shown movie id,
 * which pickRecommendedMovieForUser reads so it does not repeat the last pick. Picks are
 * deterministic for a given day, slot, device salt and user.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.MediaContentRepository
import com.example.model.MediaContent
import java.util.Calendar
import java.util.TimeZone

object NeliRecommendedEntryManager {
    private const val PREFS_NAME = "neli_recommended_entry_prefs"

    /** East Africa Time (UTC+3), used for the daily popup slots */
    val EAT_TIME_ZONE: TimeZone = TimeZone.getTimeZone("Africa/Dar_es_Salaam")

    /**
     * Any moment inside one of these hours counts, so 14:59 EAT still falls in slot 14.
     */
    val DAILY_POPUP_HOURS_EAT = listOf(10, 14, 16, 20)

    private const val KEY_LAST_SHOWN_MS = "last_recommended_shown_ms"
    private const val KEY_SESSION_COUNTER = "recommended_session_counter"
    private const val KEY_LAST_MOVIE_ID = "last_recommended_movie_id"
    private const val KEY_HANDLED_SLOT_PREFIX = "handled_eat_slot_"
    private const val KEY_DEVICE_SALT = "device_recommendation_salt"

    const val FOUR_HOURS_MS: Long = 4L * 60L * 60L * 1000L

    /**
     * The key combines the EAT year, day of year and hour, so every slot becomes due again after
     * EAT midnight. For example, hour 14 on day 36 yields handled_eat_slot_<year>_36_14.
     */
    fun buildDailySlotKey(slotHourEat: Int, nowMs: Long = System.currentTimeMillis()): String {
        val eatCalendar = Calendar.getInstance(EAT_TIME_ZONE).apply { timeInMillis = nowMs }
        val year = eatCalendar.get(Calendar.YEAR)
        val dayOfYear = eatCalendar.get(Calendar.DAY_OF_YEAR)
        return "$KEY_HANDLED_SLOT_PREFIX${year}_${dayOfYear}_$slotHourEat"
    }

    /**
     * Labels use the Swahili clock, which runs six hours behind the 24-hour clock, so 10 is shown
     * as 4:00. Any other hour gets a generic label.
     */
    fun getSlotSwahiliLabel(slotHourEat: Int): String = when (slotHourEat) {
        10 -> "Saa 4:00 Asubuhi (EAT)"
        14 -> "Saa 8:00 Mchana (EAT)"
        16 -> "Saa 10:00 Jioni (EAT)"
        20 -> "Saa 2:00 Usiku (EAT)"
        else -> "Pendekezo la Leo"
    }

    fun hasHandledSlotToday(context: Context, slotHourEat: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(buildDailySlotKey(slotHourEat, nowMs), false)
    }

    /**
     * Returns the EAT slot hour if a popup should fire now (once per slot per day).
     * Scheduled EAT times: 10:00, 14:00, 16:00, 20:00.
     */
    fun getActivePopupSlotIfDue(context: Context, nowMs: Long = System.currentTimeMillis()): Int? {
        val eatCalendar = Calendar.getInstance(EAT_TIME_ZONE).apply { timeInMillis = nowMs }
        val currentHour = eatCalendar.get(Calendar.HOUR_OF_DAY)
        if (currentHour !in DAILY_POPUP_HOURS_EAT) return null
        if (hasHandledSlotToday(context, currentHour, nowMs)) return null
        return currentHour
    }

    /**
     * This only reads state and marks nothing, so it keeps returning true for the rest of an
     * unhandled slot hour.
     */
    fun shouldTriggerAfterResume(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        return getActivePopupSlotIfDue(context, nowMs) != null
    }

    fun markSlotHandled(context: Context, slotHourEat: Int, movieId: String, nowMs: Long = System.currentTimeMillis()) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The counter grows by one on each call. It is read before the edit so the increment is
        // written in the same batch.
        val nextSessionCounter = prefs.getInt(KEY_SESSION_COUNTER, 0) + 1
        // apply() writes to disk in the background, but the in-memory prefs change at once. A
        // following hasHandledSlotToday call in this process therefore already sees the slot as
        // handled.
        prefs.edit()
            .putBoolean(buildDailySlotKey(slotHourEat, nowMs), true)
            .putLong(KEY_LAST_SHOWN_MS, nowMs)
            .putInt(KEY_SESSION_COUNTER, nextSessionCounter)
            .putString(KEY_LAST_MOVIE_ID, movieId)
            .apply()
    }

    /**
     * The slot is the current EAT hour, even when that hour is not in DAILY_POPUP_HOURS_EAT. In
     * that case no due check ever reads the key, but the counter and last movie id still update.
     */
    fun markOverlayShown(context: Context, movieId: String, nowMs: Long = System.currentTimeMillis()) {
        val eatCalendar = Calendar.getInstance(EAT_TIME_ZONE).apply { timeInMillis = nowMs }
        markSlotHandled(context, eatCalendar.get(Calendar.HOUR_OF_DAY), movieId, nowMs)
    }

    /**
     * A stored value of 0 means no salt exists yet, which is why 0 is never saved.
     */
    fun getOrCreateDeviceSalt(context: Context): Int {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var salt = prefs.getInt(KEY_DEVICE_SALT, 0)
        if (salt != 0) return salt
        salt = kotlin.math.abs((System.nanoTime() xor (Math.random() * Int.MAX_VALUE).toLong()).toInt())
        // This stops a generated 0 from counting as unset, which would create a new salt on every
        // call.
        if (salt == 0) salt = 7919
        prefs.edit().putInt(KEY_DEVICE_SALT, salt).apply()
        return salt
    }

    fun pickRecommendedMovieForUser(
        context: Context,
        catalog: List<MediaContent>,
        userIdentifier: String = "",
        nowMs: Long = System.currentTimeMillis(),
        slotHourEat: Int? = null
    ): MediaContent? {
        // The first choice is published, non-adult items with a poster or backdrop that are not
        // demo fallbacks. If none qualify, the filter relaxes to published and non-adult only.
        val uniqueEligible = catalog.filter {
            it.published && !it.isAdult && (it.posterUrl.isNotBlank() || it.backdropUrl.isNotBlank()) &&
                it.id !in MediaContentRepository.DEMO_FALLBACK_MOVIE_IDS
        }.ifEmpty { catalog.filter { it.published && !it.isAdult } }
        if (uniqueEligible.isEmpty()) return null

        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val salt = getOrCreateDeviceSalt(context)
        val lastMovieId = prefs.getString(KEY_LAST_MOVIE_ID, "") ?: ""

        val calendar = Calendar.getInstance(EAT_TIME_ZONE).apply { timeInMillis = nowMs }
        val year = calendar.get(Calendar.YEAR)
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        val currentSlot = slotHourEat ?: calendar.get(Calendar.HOUR_OF_DAY)
        // A blank identifier adds 0, so all anonymous use on one device shares the same pick.
        // Lowercasing makes the identifier case-insensitive.
        val userHash = if (userIdentifier.isNotBlank()) kotlin.math.abs(userIdentifier.lowercase().hashCode()) else 0

        // Example: year 2000, day 36, salt 100, userHash 0, slot 14. (800036 * 37) + 1300 + 0 +
        // 322 = 29602954, and 29602954 % 5 = 4 for a list of 5.
        var index = kotlin.math.abs(
            ((year * 400) + dayOfYear) * 37 + (salt * 13) + (userHash * 7) + (currentSlot * 23)
        ) % uniqueEligible.size

        // Avoid recommending the same movie twice in a row
        if (uniqueEligible.size > 1 && uniqueEligible[index].id == lastMovieId) {
            // The index steps forward only once and wraps to 0 at the end. A one-item list keeps
            // its only entry.
            index = (index + 1) % uniqueEligible.size
        }

        return uniqueEligible[index]
    }
}
