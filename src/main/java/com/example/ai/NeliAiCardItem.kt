/*
 * Turns live channels and media content into one card shape so a single list can show both. Each
 * card works out its id, title, subtitle, image and badge once, when it is built, from the wrapped
 * model. The "ch_" and "vod_" id prefixes keep a channel and a media item with the same raw id
 * apart.
 */
package com.example.ai

import com.example.model.LiveChannel
import com.example.model.MediaContent

/**
 * Card item for a live channel or a movie/series.
 */
sealed interface NeliAiCardItem {
    val id: String
    val title: String
    val subtitle: String
    val imageUrl: String
    val badge: String // e.g. "LIVE", "TV", "SERIES"

    /**
     * The badge defaults from isLiveBroadcast, but callers may pass any label.
     */
    data class ChannelCard(
        val channel: LiveChannel,
        override val badge: String = if (channel.isLiveBroadcast) "LIVE" else "TV"
    ) : NeliAiCardItem {
        override val id: String = "ch_${channel.id}"
        override val title: String = channel.name
        override val subtitle: String = if (channel.currentProgram.isBlank()) channel.category else channel.currentProgram
        override val imageUrl: String = channel.thumbnailUrl
    }

    data class MediaCard(
        val media: MediaContent,
        override val badge: String = when {
            /**
             * Order matters: a narrated item that is also a series still gets "TAFSIRI". Otherwise
             * a movie with a blank year gets "MOVIE", and one with the year "2021" shows "2021".
             */
            media.isSwahiliNarratedMovie -> "TAFSIRI"
            media.isSeries -> "SERIES"
            else -> if (media.releaseYear.isBlank()) "MOVIE" else media.releaseYear
        }
    ) : NeliAiCardItem {
        override val id: String = "vod_${media.id}"
        override val title: String = media.title
        override val subtitle: String = buildString {
            append(if (media.primaryGenre.isBlank()) media.genre else media.primaryGenre)
            if (media.rating.isNotBlank()) {
                append(" • ★ ")
                append(media.rating)
            }
        }
        override val imageUrl: String = if (media.posterUrl.isBlank()) media.backdropUrl else media.posterUrl
    }
}
