/*
 * Fetches the text of the episodes collection, 300 per page, with keyParam appended verbatim.
 */
package com.example.data

internal fun fetchEpisodes(baseFirestoreUrl: String, keyParam: String): String =
    MediaContentRepository.fetchUrlText("$baseFirestoreUrl/episodes?pageSize=300$keyParam")
