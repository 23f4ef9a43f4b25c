package com.example.data

internal suspend fun executeRateLimitedGet(url: String): HongniuApiService.RawHttpOutcome {
    if (!HongniuApiService.isSafeHttpUrl(url)) return HongniuApiService.RawHttpOutcome(false, 0, "", 0, "Invalid URL scheme")
    val firstAttempt = HongniuApiService.executeSingleGet(url)
    if (firstAttempt.success) return firstAttempt
    
    // On failure, retry once over the plain HTTP variant of the URL if one exists
    val httpUrl = HongniuApiService.buildHttpDowngradeUrl(url)
    if (httpUrl != null) {
        val fallback = HongniuApiService.executeSingleGet(httpUrl)
        if (fallback.success) return fallback
    }
    return firstAttempt
}
