/*
 * Loads the poster and backdrop images for a rich notification and posts it through
 * emitNotification, once on each path. The image URLs start as given. For a known media id they
 * are filled in from the repository and then from TMDB enrichment. If that lookup or the poster
 * download throws, the notification is posted without images. A failure while loading the backdrop
 * drops only the backdrop and keeps any poster already loaded.
 */
package com.example.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.example.data.MediaContentRepository
import com.example.data.TmdbRepository

internal suspend fun resolveAndPostRichMedia(
    primaryImageUrl: String,
    backdropImageUrl: String,
    launchMediaId: String?,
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
    notificationId: Int
) {
    var posterUrl = primaryImageUrl
    var backdropUrl = backdropImageUrl
    try {
        // Lookups run only for a non-blank id. A URL counts as usable only if it starts with
        // "http" in any case, which also accepts https.
        if (!launchMediaId.isNullOrBlank()) {
            MediaContentRepository.getMediaById(launchMediaId)?.let { resolved ->
                if (!posterUrl.startsWith("http", ignoreCase = true)) {
                    posterUrl = MediaContentRepository.resolveGuaranteedMediaImageUrl(
                        resolved.posterUrl,
                        resolved.backdropUrl,
                        resolved.streamUrl
                    )
                }
                // TMDB enrichment is tried only when the repository's guaranteed URL is still not
                // an http URL.
                if (!posterUrl.startsWith("http", ignoreCase = true)) {
                    val enriched = TmdbRepository.enrichMediaContent(resolved)
                    posterUrl = enriched.posterUrl.ifBlank { enriched.backdropUrl }
                    // This runs after the poster line, so a blank enriched backdrop takes the new
                    // poster URL, which may itself be the backdrop.
                    backdropUrl = enriched.backdropUrl.ifBlank { posterUrl }
                }
            }
        }
    } catch (_: Exception) {
        emitNotification(
            localLogoBitmap, context, title, primaryColorHex, secondaryColorHex, accentColorHex,
            isChannelLogo, badgeLabel, subtitleLabel, message, pendingIntent,
            soundEnabled, defaultSoundUri, nm, notificationId, null, null
        )
        return
    }

    // A non-http poster URL gives null without any download.
    var posterBitmap = try {
        if (posterUrl.startsWith("http", ignoreCase = true)) {
            NeliNotificationScheduler.downloadBitmap(posterUrl)
        } else {
            null
        }
    } catch (_: Exception) {
        emitNotification(
            localLogoBitmap, context, title, primaryColorHex, secondaryColorHex, accentColorHex,
            isChannelLogo, badgeLabel, subtitleLabel, message, pendingIntent,
            soundEnabled, defaultSoundUri, nm, notificationId, null, null
        )
        return
    }
    val backdropBitmap = try {
        // Fall back to the backdrop image when the poster could not be loaded.
        if (posterBitmap == null && backdropUrl.startsWith("http", ignoreCase = true)) {
            posterBitmap = NeliNotificationScheduler.downloadBitmap(backdropUrl)
        }
        // When the backdrop URL equals the poster URL, the poster bitmap is reused instead of
        // being downloaded again. A backdrop download that returns null also falls back to the
        // poster bitmap.
        val distinctBackdrop = if (backdropUrl.startsWith("http", ignoreCase = true) &&
            backdropUrl != posterUrl
        ) {
            NeliNotificationScheduler.downloadBitmap(backdropUrl) ?: posterBitmap
        } else {
            posterBitmap
        }
        distinctBackdrop
    } catch (_: Exception) {
        null
    }
    emitNotification(
        localLogoBitmap, context, title, primaryColorHex, secondaryColorHex, accentColorHex,
        isChannelLogo, badgeLabel, subtitleLabel, message, pendingIntent,
        soundEnabled, defaultSoundUri, nm, notificationId, posterBitmap, backdropBitmap
    )
}
