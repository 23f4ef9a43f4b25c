/*
 * Fetches the text of the series collection, 200 per page, with keyParam appended verbatim.
 */
package com.example.data

internal fun fetchSeries(baseFirestoreUrl: String, keyParam: String): String =
    MediaContentRepository.fetchUrlText("$baseFirestoreUrl/series?pageSize=200$keyParam")
