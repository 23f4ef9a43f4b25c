/*
 * Fetches the text of the adults collection, 200 per page, with keyParam appended verbatim.
 */
package com.example.data

internal fun fetchAdults(baseFirestoreUrl: String, keyParam: String): String =
    MediaContentRepository.fetchUrlText("$baseFirestoreUrl/adults?pageSize=200$keyParam")
