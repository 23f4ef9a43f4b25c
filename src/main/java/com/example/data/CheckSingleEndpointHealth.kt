/*
 * Probes one catalog endpoint by fetching its first list page and reports reachability, HTTP
 * status, timing, detected format and catalog counts. A transport failure returns at once with
 * format "ERROR". Otherwise the body's leading characters choose the JSON or XML parser, or an
 * error page for anything else.
 */
package com.example.data

import com.example.model.HongniuCatalogPage
import com.example.model.HongniuEndpointHealth

// ============================================================================
// Health Check & Status Diagnostics
// ============================================================================

internal suspend fun checkSingleEndpointHealth(spec: HongniuApiService.EndpointSpec): HongniuEndpointHealth {
    val url = HongniuApiService.buildQueryUrl(spec.url, mapOf("ac" to "list", "pg" to "1"))
    
    // The returned status and timing come from whichever attempt executeRateLimitedGet returns,
    // which may be the plain HTTP retry.
    val response = HongniuApiService.executeRateLimitedGet(url)
    if (!response.success) {
        return HongniuEndpointHealth(
            endpointKey = spec.key,
            label = spec.label,
            url = spec.url,
            reachable = false,
            httpStatus = response.httpCode,
            responseTimeMs = response.responseTimeMs,
            formatDetected = "ERROR",
            errorMessage = response.errorMessage
        )
    }
    
    val bodyTrimmed = response.body.trimStart()
    // Leading whitespace is trimmed first, so "  <rss ..." counts as XML, while an HTML page
    // starting with "<html>" falls to INVALID.
    val format = when {
        bodyTrimmed.startsWith("{") -> "JSON"
        bodyTrimmed.startsWith("<?xml", ignoreCase = true) || bodyTrimmed.startsWith("<rss", ignoreCase = true) -> "XML"
        else -> "INVALID"
    }

    val parsed = when (format) {
        "JSON" -> HongniuApiService.parseJsonCatalogResponse(response.body, spec.label)
        "XML" -> HongniuApiService.parseXmlCatalogResponse(response.body, spec.label)
        else -> HongniuCatalogPage(emptyList(), errorMessage = "Non-API HTML/text payload")
    }

    // A blank parse error is not enough on its own: something must also come back. For example,
    // zero items with totalRecords 120 counts as reachable, but zero items with a total of 0 does
    // not.
    val isSuccessful = parsed.errorMessage.isBlank() && (parsed.items.isNotEmpty() || parsed.totalRecords > 0)
    
    return HongniuEndpointHealth(
        endpointKey = spec.key,
        label = spec.label,
        url = spec.url,
        reachable = isSuccessful,
        httpStatus = response.httpCode,
        responseTimeMs = response.responseTimeMs,
        formatDetected = format,
        totalCatalogCount = parsed.totalRecords,
        pageCount = parsed.pageCount,
        returnedItems = parsed.items.size,
        categoriesCount = parsed.categories.size,
        errorMessage = if (isSuccessful) "" else (if (parsed.errorMessage.isBlank()) "Empty results returned" else parsed.errorMessage)
    )
}
