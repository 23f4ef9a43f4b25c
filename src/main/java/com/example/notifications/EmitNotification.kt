/*
 * Builds and posts one rich notification: the title in the primary colour, the badge in the accent
 * colour, the subtitle and message, the poster (or the channel logo, left uncropped) as the large
 * icon and the backdrop as the big picture. Sound follows the user's toggle through two channels,
 * since a channel's sound is fixed once it is created.
 */
package com.example.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.app.NotificationCompat
import com.example.R

private const val CHANNEL_WITH_SOUND = "neli_daily_picks"
private const val CHANNEL_SILENT = "neli_daily_picks_silent"

fun emitNotification(
    localLogoBitmap: Bitmap?,
    context: Context,
    title: String,
    primaryColorHex: Int,
    secondaryColorHex: Int,
    accentColorHex: Int,
    isChannelLogo: Boolean,
    badgeLabel: String,
    subtitleLabel: String,
    message: String,
    pendingIntent: PendingIntent,
    soundEnabled: Boolean,
    defaultSoundUri: Uri?,
    nm: NotificationManager,
    notificationId: Int,
    posterBitmap: Bitmap?,
    backdropBitmap: Bitmap?
) {
    val channelId = if (soundEnabled) CHANNEL_WITH_SOUND else CHANNEL_SILENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(channelId, "Daily picks", NotificationManager.IMPORTANCE_DEFAULT)
        if (soundEnabled) {
            channel.setSound(defaultSoundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        } else {
            channel.setSound(null, null)
        }
        nm.createNotificationChannel(channel)
    }
    fun colored(text: String, color: Int) =
        SpannableString(text).apply { setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    // A channel logo is shown whole; a poster is the large icon as it is.
    val largeIcon = if (isChannelLogo) localLogoBitmap ?: posterBitmap else posterBitmap ?: localLogoBitmap
    val builder = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.neli_logo)
        .setColor(secondaryColorHex)
        .setContentTitle(colored(title, primaryColorHex))
        .setSubText(colored(badgeLabel, accentColorHex))
        .setContentText(listOf(subtitleLabel, message).filter { it.isNotBlank() }.joinToString(" — "))
        .setLargeIcon(largeIcon)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setSilent(!soundEnabled)
    if (soundEnabled) builder.setSound(defaultSoundUri)
    if (backdropBitmap != null) {
        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(backdropBitmap).setSummaryText(message))
    } else {
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(message).setSummaryText(subtitleLabel))
    }
    try {
        nm.notify(notificationId, builder.build())
    } catch (_: SecurityException) {
        // POST_NOTIFICATIONS not granted (API 33+): nothing is shown.
    }
}
