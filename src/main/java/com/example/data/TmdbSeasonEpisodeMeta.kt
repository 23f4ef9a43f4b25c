/*
 * Holds the metadata for one episode within a TMDB season.
 */
package com.example.data

data class TmdbSeasonEpisodeMeta(
    val episodeNumber: Int,
    val name: String,
    val overview: String,
    val stillUrl: String,
    val runtime: Int,
    val airDate: String
)
