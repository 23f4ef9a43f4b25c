/*
 * Three match outcomes, each carrying a lowercase snake_case string key.
 */
package com.example.model

enum class TmdbMatchStatus(val key: String) {
    MATCHED("matched"),
    MANUAL_REVIEW("manual_review"),
    UNMATCHED("unmatched")
}
