/*
 * The account's playback and notification preferences that NeliWatchProgressManager keeps in its
 * shared preferences; the defaults are the ones it reads when nothing is stored.
 */
package com.example.data

data class AccountPreferencesState(
    val audioPreference: String = "AUTO",
    val dailyMovieNotificationsEnabled: Boolean = true,
    val liveSportsNotificationsEnabled: Boolean = true,
    val notificationSoundEnabled: Boolean = true
)
