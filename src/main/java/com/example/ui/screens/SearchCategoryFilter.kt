/*
 * Search category filters, each carrying its display label, with ALL first.
 */
package com.example.ui.screens

internal enum class SearchCategoryFilter(val label: String) {
    ALL("All"),
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    SERIES("Series"),
    SWAHILI_DJ("DJ Swahili"),
    SPORTS("Sports"),
    KIDS("Kids")
}
