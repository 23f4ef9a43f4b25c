/*
 * Where the admin's announcement shows: under the Live TV slider or in the top bars. The key is
 * what the Realtime Database config holds.
 */
package com.example.data

enum class AdminBannerPlacement(val key: String) {
    BELOW_SLIDER("BELOW_SLIDER"),
    TOP_BAR("TOP_BAR");

    companion object {
        // An unknown or missing key falls back to the slider banner.
        fun fromKey(key: String?): AdminBannerPlacement =
            entries.firstOrNull { it.key.equals(key?.trim(), ignoreCase = true) } ?: BELOW_SLIDER
    }
}
