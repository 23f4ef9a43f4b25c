/*
 * Immutable region details; defaults give the US, "locale" as the source, no Swahili region and no
 * location permission.
 */
package com.example.data

data class UserRegionInfo(
    val countryCode: String = "US",
    val countryName: String = "United States",
    val isSwahiliRegion: Boolean = false,
    val source: String = "locale",
    val hasLocationPermission: Boolean = false
)
