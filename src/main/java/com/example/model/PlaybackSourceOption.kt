/*
 * Holds one stream choice; by default a directly playable, authorized HLS stream without parser
 * URLs.
 */
package com.example.model

data class PlaybackSourceOption(
    val sourceName: String,
    val label: String,
    val streamUrl: String,
    val format: String = "hls",
    val isDirectPlayable: Boolean = true,
    val parserUrl: String = "",
    val backupParserUrl: String = "",
    val isAuthorized: Boolean = true
)
