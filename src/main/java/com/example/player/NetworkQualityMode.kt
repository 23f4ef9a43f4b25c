/*
 * Video quality presets, each paired with the label shown to users.
 */
package com.example.player

enum class NetworkQualityMode(val label: String) {
    AUTO_ADAPTIVE("Auto Quality"),
    ULTRA_LOW_BANDO_SAVER("Low Bando Saver (240p)"),
    WEAK_NETWORK_SAVER("Data Saver (360p)"),
    STANDARD_480P("Standard (480p)"),
    STRONG_NETWORK_HD("Full HD (720p/1080p)")
}
