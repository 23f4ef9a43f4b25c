/*
 * Counts from the latest finished audit; zero epoch means none yet.
 */
package com.example.data

data class ChannelHealthReport(
    val totalChecked: Int = 0,
    val healthyCount: Int = 0,
    val autoHealedCount: Int = 0,
    val lastAuditEpochMs: Long = 0L
)
