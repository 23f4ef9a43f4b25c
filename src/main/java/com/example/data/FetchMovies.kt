/*
 * Fetches the text of the movies collection, 300 per page, with keyParam appended verbatim.
 */
package com.example.data

internal fun fetchMovies(baseFirestoreUrl: String, keyParam: String): String =
    MediaContentRepository.fetchUrlText("$baseFirestoreUrl/movies?pageSize=300$keyParam")
