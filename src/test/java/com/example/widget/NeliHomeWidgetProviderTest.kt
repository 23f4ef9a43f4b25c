/*
 * The home-screen widget as the launcher places it: its cards show the live
 * channels and new titles of the repositories, a card's tap opens MainActivity at that channel or
 * title, and the refresh button brings in what changed.
 */
package com.example.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.R
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.model.MediaContent
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NeliHomeWidgetProviderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    private fun awaitTrue(check: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun cardsShowChannelsAndNewTitlesAndOpenThemAndRefreshBringsInChanges() {
        StandIns.start()
        val channels = runBlocking { ChannelRepository.refreshLiveChannels() }.take(3)
        // The bundled catalogue is loaded once per process; loaded here, the widget leaves it be.
        MediaContentRepository.loadSwahiliMoviesFromAssetIfNeeded(context)
        val catalog = MediaContentRepository._mediaCatalog.value
        MediaContentRepository._mediaCatalog.value = listOf(
            MediaContent(id = "wg-1", title = "Dune Road", type = "movie", genre = "Action", releaseYear = "2026"),
            MediaContent(id = "wg-2", title = "Coral Bay", type = "movie", genre = "Drama", releaseYear = "2026"),
            MediaContent(id = "wg-old", title = "Old Harbour", type = "movie", releaseYear = "2019")
        )
        try {
            val widgetId = widgets.createWidget(NeliHomeWidgetProvider::class.java, R.layout.neli_home_widget)
            val root = widgets.getViewFor(widgetId)!!
            fun text(id: Int) = root.requireViewById<TextView>(id).text.toString()
            awaitTrue { text(R.id.widget_movie_title_1).isNotEmpty() }
            val movies = MediaContentRepository.getLatest2026NonAdultMovies(3)

            assertEquals(channels.map { it.name }, listOf(R.id.widget_channel_title_1, R.id.widget_channel_title_2, R.id.widget_channel_title_3).map(::text))
            assertEquals(channels[0].currentProgram.ifBlank { channels[0].category }, text(R.id.widget_channel_sub_1))
            assertEquals(movies.map { it.title }, listOf(R.id.widget_movie_title_1, R.id.widget_movie_title_2).map(::text))
            assertEquals(movies[0].genre, text(R.id.widget_movie_genre_1))
            // Only two new titles: the third card is hidden.
            assertEquals(View.GONE, root.requireViewById<View>(R.id.widget_movie_card_3).visibility)

            root.requireViewById<View>(R.id.widget_channel_card_2).performClick()
            val channelTap = shadowOf(context as Application).nextStartedActivity
            assertEquals(MainActivity::class.java.name, channelTap.component?.className)
            assertEquals(channels[1].id, channelTap.getStringExtra(MainActivity.EXTRA_CHANNEL_ID))
            root.requireViewById<View>(R.id.widget_movie_card_1).performClick()
            assertEquals(movies[0].id, shadowOf(context as Application).nextStartedActivity.getStringExtra(MainActivity.EXTRA_MOVIE_ID))

            // A third 2026 title appears after a tap on refresh.
            MediaContentRepository.ensureMediaInCatalog(MediaContent(id = "wg-3", title = "Salt Road", type = "movie", releaseYear = "2026"))
            root.requireViewById<View>(R.id.widget_refresh_button).performClick()
            awaitTrue { root.requireViewById<View>(R.id.widget_movie_card_3).visibility == View.VISIBLE }
            assertTrue("Salt Road" in listOf(R.id.widget_movie_title_1, R.id.widget_movie_title_2, R.id.widget_movie_title_3).map(::text))
        } finally {
            MediaContentRepository._mediaCatalog.value = catalog
        }
    }
}
