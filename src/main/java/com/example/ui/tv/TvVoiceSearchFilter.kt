/*
 * Lists voice search filter categories, each carrying the label text shown to users.
 */
package com.example.ui.tv

enum class TvVoiceSearchFilter(val label: String) {
    ALL("All"),
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    SERIES("Series"),
    SWAHILI("DJ Swahili"),
    SPORTS("Sports"),
    KIDS("Kids")
}
