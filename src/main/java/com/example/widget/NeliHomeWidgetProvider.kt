/*
 * The home-screen widget: three live channels ("LIVE") and three new titles ("2026") as cards, and
 * a refresh button. A card's tap opens MainActivity at that channel or title through the launch
 * extras. The lists come from ChannelRepository and MediaContentRepository (loaded first when the
 * process has none yet), the art is fetched off the main thread, and a card whose art fails keeps
 * its solid placeholder. After boot the receiver asks for the widget to be pinned, once.
 */
package com.example.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import com.example.MainActivity
import com.example.R
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.notifications.NeliNotificationScheduler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NeliHomeWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAll(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) updateAll(context, widgetIds(context))
    }

    companion object {
        private const val ACTION_REFRESH = "com.example.widget.ACTION_REFRESH"
        private const val PREFS_NAME = "neli_widget_prefs"
        private const val KEY_PIN_REQUESTED = "pin_requested"

        private val CHANNEL_CARDS = listOf(
            intArrayOf(R.id.widget_channel_card_1, R.id.widget_channel_img_1, R.id.widget_channel_title_1, R.id.widget_channel_sub_1),
            intArrayOf(R.id.widget_channel_card_2, R.id.widget_channel_img_2, R.id.widget_channel_title_2, R.id.widget_channel_sub_2),
            intArrayOf(R.id.widget_channel_card_3, R.id.widget_channel_img_3, R.id.widget_channel_title_3, R.id.widget_channel_sub_3)
        )
        private val MOVIE_CARDS = listOf(
            intArrayOf(R.id.widget_movie_card_1, R.id.widget_movie_img_1, R.id.widget_movie_title_1, R.id.widget_movie_genre_1),
            intArrayOf(R.id.widget_movie_card_2, R.id.widget_movie_img_2, R.id.widget_movie_title_2, R.id.widget_movie_genre_2),
            intArrayOf(R.id.widget_movie_card_3, R.id.widget_movie_img_3, R.id.widget_movie_title_3, R.id.widget_movie_genre_3)
        )

        // A failed refresh leaves the widget as it was instead of taking the app down.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

        /**
         * Updates every placed widget; with none placed, asks the launcher once to pin one (API
         * 26+). Safe from a receiver: no Activity is needed.
         */
        fun ensureWidgetAutomaticallyPinnedAndUpdated(context: Context) {
            val ids = widgetIds(context)
            if (ids.isNotEmpty()) {
                updateAll(context, ids)
                return
            }
            val manager = AppWidgetManager.getInstance(context)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported &&
                !prefs.getBoolean(KEY_PIN_REQUESTED, false)
            ) {
                prefs.edit().putBoolean(KEY_PIN_REQUESTED, true).apply()
                manager.requestPinAppWidget(ComponentName(context, NeliHomeWidgetProvider::class.java), null, null)
            }
        }

        private fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, NeliHomeWidgetProvider::class.java))

        private fun updateAll(context: Context, ids: IntArray) {
            if (ids.isEmpty()) return
            val appCtx = context.applicationContext
            scope.launch {
                val channels = ChannelRepository.getPrioritizedAllChannels()
                    .ifEmpty { ChannelRepository.refreshLiveChannels() }.take(3)
                MediaContentRepository.loadSwahiliMoviesFromAssetIfNeeded(appCtx)
                val movies = MediaContentRepository.getLatest2026NonAdultMovies(3)
                val views = RemoteViews(appCtx.packageName, R.layout.neli_home_widget)
                views.setOnClickPendingIntent(
                    R.id.widget_refresh_button,
                    PendingIntent.getBroadcast(
                        appCtx, 0, Intent(appCtx, NeliHomeWidgetProvider::class.java).setAction(ACTION_REFRESH),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                CHANNEL_CARDS.forEachIndexed { i, card ->
                    val channel = channels.getOrNull(i)
                    fillCard(
                        appCtx, views, card, i + 1, MainActivity.EXTRA_CHANNEL_ID, channel?.id, channel?.name,
                        channel?.let { it.currentProgram.ifBlank { it.category } },
                        channel?.let { ChannelRepository.resolveGuaranteedChannelLogoUrl(it) }
                    )
                }
                MOVIE_CARDS.forEachIndexed { i, card ->
                    val media = movies.getOrNull(i)
                    fillCard(
                        appCtx, views, card, i + 11, MainActivity.EXTRA_MOVIE_ID, media?.id, media?.title, media?.genre,
                        media?.let { MediaContentRepository.resolveGuaranteedMediaImageUrl(it.posterUrl, it.backdropUrl, it.streamUrl) }
                    )
                }
                withContext(Dispatchers.Main) { AppWidgetManager.getInstance(appCtx).updateAppWidget(ids, views) }
            }
        }

        /** One card ([card] = card, image, title, subtitle ids); hidden when there is no item for it. */
        private fun fillCard(
            context: Context, views: RemoteViews, card: IntArray, requestCode: Int, extra: String,
            id: String?, title: String?, subtitle: String?, imageUrl: String?
        ) {
            if (id == null) {
                views.setViewVisibility(card[0], View.GONE)
                return
            }
            views.setViewVisibility(card[0], View.VISIBLE)
            views.setTextViewText(card[2], title)
            views.setTextViewText(card[3], subtitle)
            val bitmap = imageUrl?.takeIf { it.startsWith("http", ignoreCase = true) }
                ?.let { runCatching { NeliNotificationScheduler.downloadBitmap(it) }.getOrNull() }
            if (bitmap != null) views.setImageViewBitmap(card[1], bitmap)
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(extra, id)
            views.setOnClickPendingIntent(
                card[0],
                PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
    }
}
