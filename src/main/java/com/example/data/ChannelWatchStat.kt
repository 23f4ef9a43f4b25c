package com.example.data

/**
 * Quantos dispositivos estão a assistir cada canal num dado momento.
 */
data class ChannelWatchStat(
    val channelId: String,
    val channelName: String,
    val category: String,
    val viewersNow: Int,       // pessoas a assistir agora
    val peakToday: Int,        // pico de hoje
    val sharePercent: Int,     // percentagem do total de aparelhos que está neste canal
    val isCurrentDeviceWatching: Boolean = false
)
