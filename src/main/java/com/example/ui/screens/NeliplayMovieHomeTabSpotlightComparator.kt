/*
 * Ranks media for a spotlight row by summing a country-affinity score, a TMDB boost and a
 * release-year bonus, reading both State holders afresh on every comparison.
 */
package com.example.ui.screens

import androidx.compose.runtime.State

import com.example.data.TmdbRepository
import com.example.data.UserLocationManager
import com.example.model.MediaContent

import kotlin.comparisons.compareValues

// Orders by descending score: country affinity + TMDB boost + recent release year bonus.
internal class NeliplayMovieHomeTabSpotlightComparator(
    private val regionInfo: State<com.example.data.RegionInfo>,
    private val tmdbSpotlight: State<Map<String, Int>>
) : Comparator<MediaContent> {
    override fun compare(a: MediaContent, b: MediaContent): Int {
        // b's score is passed first, so a higher score for b gives a positive result and sorts b
        // ahead. Example: a scores 10+0+30=40 and b scores 5+0+50=55, so compareValues(55, 40) is
        // positive and b comes first. The year bonus matches by prefix, so any releaseYear
        // beginning with "2026" earns 50.
        return compareValues(
            UserLocationManager.countryAffinityScore(
                b,
                regionInfo.value.countryCode
            ) + TmdbRepository.tmdbLatestAndTrendingBoost(
                b,
                tmdbSpotlight.value
            ) + when {
                b.releaseYear.startsWith("2026") -> 50
                b.releaseYear.startsWith("2025") -> 30
                else -> 0
            },
            UserLocationManager.countryAffinityScore(
                a,
                regionInfo.value.countryCode
            ) + TmdbRepository.tmdbLatestAndTrendingBoost(
                a,
                tmdbSpotlight.value
            ) + when {
                a.releaseYear.startsWith("2026") -> 50
                a.releaseYear.startsWith("2025") -> 30
                else -> 0
            }
        )
    }
}
