/*
 * Groups voice command templates into three broad categories.
 */
package com.example.ai

enum class NeliCommandCategory {
    CHANNEL_AND_MOVIE,
    APP_AND_PERSONAL,
    SUGGEST_SEARCH_DOWNLOAD
}
