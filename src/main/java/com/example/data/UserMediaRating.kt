/*
 * Immutable value pairing a media id and title with a star count and millisecond timestamp.
 */
package com.example.data

data class UserMediaRating(
    val mediaId: String,
    val title: String,
    val stars: Int,
    val updatedAtMs: Long
)
