/*
 * Dispatches the notification for a slot when the daily alarm fires, and reschedules all daily
 * notifications and refreshes the home widget after boot or package replacement.
 */
package com.example.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.widget.NeliHomeWidgetProvider

class DailyNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: ""

        when (action) {
            "com.example.notifications.ACTION_DAILY_NOTIFICATION" -> {
                // Slot 102 is used when the extra or intent is missing.
                val slotId = intent?.getIntExtra("extra_slot_id", 102) ?: 102
                val pendingResult = try {
                    // Holds the broadcast open until dispatch calls back; if goAsync throws,
                    // dispatch still runs with no finish.
                    goAsync()
                } catch (e: Throwable) {
                    null
                }
                NeliNotificationScheduler.dispatchNotificationForSlot(context, slotId) {
                    pendingResult?.finish()
                }
            }
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                NeliNotificationScheduler.scheduleAllDailyNotifications(context)
                NeliHomeWidgetProvider.ensureWidgetAutomaticallyPinnedAndUpdated(context)
            }
        }
    }
}
