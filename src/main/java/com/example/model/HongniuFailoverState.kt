package com.example.model

/** Failover state for Hongniu resource domains. */
data class HongniuFailoverState(
    val activeKey: String = "primary_zy2_josn",
    val activeLabel: String = "Primary (hongniuzy2.com at/josn)",
    val activeUrl: String = "https://www.hongniuzy2.com/api.php/provide/vod/at/josn/",
    val primaryUrl: String = "https://www.hongniuzy2.com/api.php/provide/vod/at/josn/",
    val backupUrl: String = "https://www.hongniuzy3.com/api.php/provide/vod/at/json/",
    val autoFailoverEnabled: Boolean = true,
    val failureThreshold: Int = 3,
    val consecutiveFailures: Int = 0,
    val lastHealthCheckAtMs: Long = 0L,
    val lastSuccessAtMs: Long = 0L,
    val lastSwitchAtMs: Long = 0L,
    val lastError: String = "",
    val failedDomainLogs: List<String> = emptyList(),
)
