/*
 * Fetches the text of the adult collection, 200 per page, with keyParam appended verbatim.
 */
package com.example.data

internal fun fetchAdultSingular(baseFirestoreUrl: String, keyParam: String): String =
    MediaContentRepository.fetchUrlText("$baseFirestoreUrl/adult?pageSize=200$keyParam")
