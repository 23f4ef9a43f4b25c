/*
 * One alternative audio track of a title: its language code, display label and stream URL.
 */
package com.example.model

import com.example.data.NeliWatchProgressManager

data class AudioTrackOption(
    val lang: String,
    val label: String,
    val streamUrl: String
)

/** The stream of the track in the audio language the account chose in settings; null when none is. */
fun List<AudioTrackOption>.streamUrlOfPreferredLanguage(): String? {
    val lang = NeliWatchProgressManager.preferredAudioLanguage() ?: return null
    return firstOrNull { it.lang.equals(lang, ignoreCase = true) }?.streamUrl
}
