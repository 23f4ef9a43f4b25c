/*
 * Notifications as the app drives them: the scheduler's daily
 * alarms, the receiver's boot action, a dispatched slot and the new-releases notice with the tap
 * intents they carry, the welcome dialog's exit, the split-screen notice and a shared title link.
 */
package com.example.notifications

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.R
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliWatchProgressManager
import com.example.data.NeliDeepLinkManager
import com.example.model.MediaContent
import com.example.standins.StandIns
import com.example.ui.screens.NeliV25WelcomeUpdateDialog
import com.example.widget.NeliHomeWidgetProvider
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun standIns() {
        StandIns.start()
    }

    /** Polls (with the main looper running) until [read] gives a value. */
    private fun <T> awaitValue(read: () -> T?): T {
        repeat(600) {
            ShadowLooper.idleMainLooper()
            read()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun schedulingArmsOneDailyAlarmPerSlotToTheReceiver() {
        NeliNotificationScheduler.scheduleAllDailyNotifications(context)
        NeliNotificationScheduler.scheduleAllDailyNotifications(context)
        assertEquals(3, alarms.size)
        val intents = alarms.map { shadowOf(it.operation).savedIntent }
        assertEquals(setOf(101, 102, 103), intents.map { it.getIntExtra("extra_slot_id", 0) }.toSet())
        assertTrue(intents.all { it.component?.className == DailyNotificationReceiver::class.java.name })
        assertTrue(intents.all { it.action == "com.example.notifications.ACTION_DAILY_NOTIFICATION" })
        assertTrue(alarms.all { it.interval == AlarmManager.INTERVAL_DAY && it.triggerAtTime > System.currentTimeMillis() })
    }

    @Test
    fun bootReschedulesTheAlarmsAndRefreshesThePlacedWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(NeliHomeWidgetProvider::class.java, R.layout.neli_home_widget)
        val channels = runBlocking { ChannelRepository.refreshLiveChannels() }
        fun firstCard() = widgets.getViewFor(widgetId)!!.requireViewById<TextView>(R.id.widget_channel_title_1).text.toString()
        awaitValue { firstCard().takeIf { it == channels[0].name } }

        // The admin hides the first channel; after the boot the widget shows the next one first.
        ChannelRepository.hiddenChannelIds.value = setOf(channels[0].id)
        try {
            DailyNotificationReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
            assertEquals(3, alarms.size)
            awaitValue { firstCard().takeIf { it == channels[1].name } }
        } finally {
            ChannelRepository.hiddenChannelIds.value = emptySet()
        }
    }

    @Test
    fun aSlotWhoseAccountToggleIsOffPostsNothing() {
        NeliWatchProgressManager.setNotificationToggles(context, dailyMovies = false)
        try {
            var released = 0
            NeliNotificationScheduler.dispatchNotificationForSlot(context, 101) { released++ }
            awaitValue { released.takeIf { it == 1 } }
            assertNull(notifications.getNotification(101))
        } finally {
            NeliWatchProgressManager.setNotificationToggles(context, dailyMovies = true)
        }
    }

    @Test
    fun dispatchedSlotsPostATitleAndALiveSportsChannelThatTheirTapsOpen() {
        var released = 0
        NeliNotificationScheduler.dispatchNotificationForSlot(context, 101) { released++ }
        NeliNotificationScheduler.dispatchNotificationForSlot(context, 103) { released++ }

        val movie = awaitValue { notifications.getNotification(101) }
        val movieId = movie.tapIntent().getStringExtra(MainActivity.EXTRA_MOVIE_ID)!!
        assertEquals(MainActivity::class.java.name, movie.tapIntent().component?.className)
        assertEquals(MediaContentRepository.getMediaById(movieId)?.title, movie.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val live = awaitValue { notifications.getNotification(103) }
        val channel = ChannelRepository.getChannelById(live.tapIntent().getStringExtra(MainActivity.EXTRA_CHANNEL_ID)!!)!!
        assertTrue(channel.category.contains("sport", ignoreCase = true))
        assertEquals(channel.name, live.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The receiver's broadcast is released for both slots.
        awaitValue { released.takeIf { it == 2 } }
    }

    @Test
    fun newReleasesAreAnnouncedOnce() = runBlocking {
        val catalog = listOf(
            MediaContent(id = "nr-1", title = "Coastline", type = "movie"),
            MediaContent(id = "nr-2", title = "Night Market", type = "series"),
            MediaContent(id = "nr-adult", title = "Late", type = "movie", rating = "18+")
        )
        NeliNotificationScheduler.notifyNewCatalogReleases(context, catalog)
        val notice = notifications.getNotification(200)!!
        assertEquals("2 new titles to watch", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notice.tapIntent().getStringExtra(MainActivity.EXTRA_MOVIE_ID) in setOf("nr-1", "nr-2"))

        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        NeliNotificationScheduler.notifyNewCatalogReleases(context, catalog)
        assertNull(notifications.getNotification(200))
    }

    @Test
    fun leavingTheWelcomeDialogSchedulesTheDailyNotifications() {
        rule.activity.setContent { NeliV25WelcomeUpdateDialog() }
        rule.onNodeWithTag("welcome_get_started_button").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(3, shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun splitScreenNoticeShowsForThreeSecondsOrUntilTapped() {
        NeliSplitScreenNotifier.showUnsupportedSplitScreenToast(rule.activity)
        rule.activity.setContent { FloatingSplitScreenUnsupportedNotice() }
        rule.onNodeWithTag("split_screen_unsupported_notice").assertExists().performClick()
        assertFalse(NeliSplitScreenNotifier.isUnsupportedNoticeVisible.value)

        NeliSplitScreenNotifier.showUnsupportedSplitScreenToast(rule.activity)
        assertTrue(NeliSplitScreenNotifier.isUnsupportedNoticeVisible.value)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(NeliSplitScreenNotifier.isUnsupportedNoticeVisible.value)
    }

    @Test
    fun multiWindowOnADeviceThatSupportsItShowsNoNotice() {
        assertTrue(NeliSplitScreenNotifier.isSplitScreenSupported(rule.activity))
        rule.activity.onMultiWindowModeChanged(true, rule.activity.resources.configuration)
        assertFalse(NeliSplitScreenNotifier.isUnsupportedNoticeVisible.value)
    }

    @Test
    fun sharingATitleOpensTheShareSheetWithItsWatchLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NeliDeepLinkManager.shareMediaContent(activity, MediaContent(id = "w201", title = "Boys of the Long Street"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Boys of the Long Street") && text.contains("https://media.example/watch/"))
        assertNotNull(NeliDeepLinkManager.parseUri(Regex("https://\\S+").find(text)!!.value))
    }
}
