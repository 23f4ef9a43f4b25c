/*
 * The foreground service (type dataSync) that keeps the process alive while OfflineDownloadManager
 * has downloads running. The manager starts it with the first download, refreshes its
 * notification on every progress report and stops it when the last download ends. A background download that finishes
 * gets its own notification, which deleting the download takes away again.
 */
package com.example.data

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

class OfflineDownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, SERVICE_NOTIFICATION_ID, progressNotification(this), type)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "offline_downloads"
        private const val SERVICE_NOTIFICATION_ID = 7301

        private fun channel(context: Context): String {
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build()
            )
            return CHANNEL_ID
        }

        private fun progressNotification(context: Context): Notification {
            val titles = OfflineDownloadManager.activeTitles.values.toList()
            val percents = OfflineDownloadManager.downloadProgress.value.values
            val pct = if (percents.isEmpty()) 0 else percents.sum() / percents.size
            return NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(if (titles.size == 1) "Downloading ${titles[0]}" else "Downloading ${titles.size} items")
                .setProgress(100, pct, pct == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }

        /** Shows fresh progress while the service already runs in the foreground. */
        fun refreshProgressNotification(context: Context) {
            NotificationManagerCompat.from(context).notify(SERVICE_NOTIFICATION_ID, progressNotification(context))
        }

        // Each download's notification id comes from its download id, so a delete can find it.
        fun notifyDownloadCompleted(context: Context, id: String, title: String, sizeLabel: String) {
            val notification = NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Download complete")
                .setContentText("$title • $sizeLabel • Ready offline")
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        }

        fun cancelDownloadNotification(context: Context, id: String) {
            NotificationManagerCompat.from(context).cancel(id.hashCode())
        }
    }
}
