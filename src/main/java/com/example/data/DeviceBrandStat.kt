package com.example.data

/**
 * Distribuição por marca de dispositivo.
 */
data class DeviceBrandStat(
    val brandName: String,
    val usersCount: Int,
    val sharePercent: Int
)
