/*
 * Daily notifications: one repeating alarm per daily slot wakes DailyNotificationReceiver, which
 * dispatches that slot. A movie slot quietly refreshes the catalogue and announces the trending
 * title not yet announced; the evening slot announces a live sports channel. The daily catalogue
 * sync announces new releases. Each notification goes through resolveAndPostRichMedia, and its tap
 * opens MainActivity at the title or channel through the launch extras. The admin's announcement,
 * which has no images, goes straight to emitNotification and its tap opens the app.
 */
package com.example.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import com.example.MainActivity
import com.example.R
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliWatchProgressManager
import com.example.data.TmdbRepository
import com.example.model.MediaContent
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object NeliNotificationScheduler {
    private const val ACTION_DAILY_NOTIFICATION = "com.example.notifications.ACTION_DAILY_NOTIFICATION"
    private const val EXTRA_SLOT_ID = "extra_slot_id"

    /** Slot id to the hour and minute it fires each day; 102 is the receiver's default slot. */
    private val DAILY_SLOTS = linkedMapOf(101 to (10 to 0), 102 to (14 to 0), 103 to (19 to 30))

    /** The evening slot announces live sports; the others announce a movie. */
    private const val LIVE_SPORTS_SLOT = 103
    private const val NEW_RELEASES_NOTIFICATION_ID = 200
    private const val ADMIN_ANNOUNCEMENT_NOTIFICATION_ID = 300

    private const val PREFS_NAME = "neli_notification_prefs"
    private const val KEY_ANNOUNCED_IDS = "announced_media_ids"

    private const val PRIMARY_COLOR = 0xFFE50914.toInt()
    private const val SECONDARY_COLOR = 0xFF14141D.toInt()
    private const val ACCENT_COLOR = 0xFFFFC107.toInt()

    // A failed post must not take the app down from a background alarm.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Arms one inexact daily alarm per slot at its next time. The same request code and intent
     * replace an armed alarm, so calling this again never doubles a slot; inexact alarms need no
     * exact-alarm permission.
     */
    fun scheduleAllDailyNotifications(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        for ((slotId, time) in DAILY_SLOTS) {
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, time.first)
                set(Calendar.MINUTE, time.second)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            val intent = Intent(context, DailyNotificationReceiver::class.java)
                .setAction(ACTION_DAILY_NOTIFICATION)
                .putExtra(EXTRA_SLOT_ID, slotId)
            val pendingIntent = PendingIntent.getBroadcast(
                context, slotId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
        }
    }

    /**
     * Posts the slot's notification when the user's toggle for it is on. The receiver's broadcast
     * is released after 4.5 s whatever happens, inside the system's limit for goAsync; the post
     * goes on in this scope.
     */
    fun dispatchNotificationForSlot(context: Context, slotId: Int, onComplete: () -> Unit) {
        val appCtx = context.applicationContext
        scope.launch { invokeAfterDelay(onComplete) }
        scope.launch {
            NeliWatchProgressManager.initialize(appCtx)
            val prefs = NeliWatchProgressManager.preferences.value
            if (slotId == LIVE_SPORTS_SLOT) {
                if (prefs.liveSportsNotificationsEnabled) postLiveSportsChannel(appCtx, slotId, prefs.notificationSoundEnabled)
            } else if (prefs.dailyMovieNotificationsEnabled) {
                // A process the alarm started has no catalogue yet: the bundled one, then the sync.
                MediaContentRepository.loadSwahiliMoviesFromAssetIfNeeded(appCtx)
                syncCatalogQuietly(appCtx)
                postTrendingMovie(appCtx, slotId, prefs.notificationSoundEnabled)
            }
        }
    }

    /** Fetches and decodes an image, at most about 1024 px a side; null when the host fails. */
    fun downloadBitmap(url: String): Bitmap? =
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = response.body?.bytes()?.takeIf { response.isSuccessful } ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }

    /**
     * After the daily sync: one notification naming the titles not announced before, the most
     * trending first; its tap opens the first of them.
     */
    suspend fun notifyNewCatalogReleases(context: Context, catalog: List<MediaContent>) {
        val appCtx = context.applicationContext
        val announced = announcedIds(appCtx)
        val fresh = catalog.filter { !it.isAdult && it.id !in announced }
            .sortedWith(TrendingBoostComparator(TmdbRepository._tmdbTrendingSpotlight.value))
        val first = fresh.firstOrNull() ?: return
        NeliWatchProgressManager.initialize(appCtx)
        val sound = NeliWatchProgressManager.preferences.value.notificationSoundEnabled
        resolveAndPostRichMedia(
            first.posterUrl, first.backdropUrl, first.id, null, appCtx,
            "${fresh.size} new titles to watch",
            PRIMARY_COLOR, SECONDARY_COLOR, ACCENT_COLOR, false, "NEW", first.title,
            fresh.take(5).joinToString(", ") { it.title },
            openAppIntent(appCtx, NEW_RELEASES_NOTIFICATION_ID, MainActivity.EXTRA_MOVIE_ID, first.id),
            sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, NEW_RELEASES_NOTIFICATION_ID
        )
        markAnnounced(appCtx, fresh.map { it.id })
    }

    /** Posts the admin's announcement (NeliAdminManager decides which ones); its tap opens the app. */
    fun notifyAdminAnnouncement(context: Context, message: String) {
        val appCtx = context.applicationContext
        NeliWatchProgressManager.initialize(appCtx)
        emitNotification(
            null, appCtx, appCtx.getString(R.string.app_name),
            PRIMARY_COLOR, SECONDARY_COLOR, ACCENT_COLOR, false, "NEWS", "", message,
            openAppIntent(appCtx, ADMIN_ANNOUNCEMENT_NOTIFICATION_ID),
            NeliWatchProgressManager.preferences.value.notificationSoundEnabled,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, ADMIN_ANNOUNCEMENT_NOTIFICATION_ID,
            null, null
        )
    }

    private suspend fun postTrendingMovie(context: Context, slotId: Int, sound: Boolean) {
        val announced = announcedIds(context)
        val movies = MediaContentRepository.mediaCatalog.value.filter { it.isMovie() && !it.isAdult }
            .sortedWith(TrendingBoostComparator(TmdbRepository._tmdbTrendingSpotlight.value))
        val media = movies.firstOrNull { it.id !in announced } ?: movies.firstOrNull() ?: return
        resolveAndPostRichMedia(
            media.posterUrl, media.backdropUrl, media.id, null, context, media.title,
            PRIMARY_COLOR, SECONDARY_COLOR, ACCENT_COLOR, false, "TRENDING",
            listOf(media.genre, media.releaseYear).filter { it.isNotBlank() }.joinToString(" • "),
            media.synopsis.ifBlank { "Watch it now" },
            openAppIntent(context, slotId, MainActivity.EXTRA_MOVIE_ID, media.id),
            sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, slotId
        )
        markAnnounced(context, listOf(media.id))
    }

    private suspend fun postLiveSportsChannel(context: Context, slotId: Int, sound: Boolean) {
        val channels = ChannelRepository.getPrioritizedAllChannels().ifEmpty { ChannelRepository.refreshLiveChannels() }
        val channel = channels.firstOrNull { ch -> (ch.categories + ch.category).any { it.contains("sport", ignoreCase = true) } }
            ?: channels.firstOrNull() ?: return
        resolveAndPostRichMedia(
            ChannelRepository.resolveGuaranteedChannelLogoUrl(channel), "", null, null, context, channel.name,
            PRIMARY_COLOR, SECONDARY_COLOR, ACCENT_COLOR, true, "LIVE",
            channel.currentProgram.ifBlank { channel.category }, "Live now: ${channel.name}",
            openAppIntent(context, slotId, MainActivity.EXTRA_CHANNEL_ID, channel.id),
            sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, slotId
        )
    }

    /** Opens MainActivity (one task, reused) with the channel or movie launch extra, if any. */
    private fun openAppIntent(context: Context, requestCode: Int, extra: String? = null, id: String = ""): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (extra != null) intent.putExtra(extra, id)
        return PendingIntent.getActivity(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun announcedIds(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_ANNOUNCED_IDS, null).orEmpty()

    private fun markAnnounced(context: Context, ids: List<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_ANNOUNCED_IDS, announcedIds(context) + ids).apply()
    }
}
