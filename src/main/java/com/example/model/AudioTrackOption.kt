/*
 * One alternative audio track of a title: its language code, display label and stream URL.
 */
package com.example.model

data class AudioTrackOption(
    val lang: String,
    val label: String,
    val streamUrl: String
)
