/*
 * One season's number, name and episode count, with optional empty-default text fields.
 */
package com.example.model

data class SeriesSeason(
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int,
    val airDate: String = "",
    val overview: String = "",
    val posterPath: String = ""
)
