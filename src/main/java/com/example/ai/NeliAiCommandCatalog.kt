/*
 * The commands Neli AI knows, one canonical phrase each, so an unclear request can be answered
 * with the closest one ("Did you mean ...?") and the setup screen can tell how many there are.
 */
package com.example.ai

object NeliAiCommandCatalog {

    private val templates: List<NeliCommandTemplate> = listOf(
        "play azam sports 1" to "PLAY_CHANNEL", "next channel" to "NEXT_CHANNEL", "previous channel" to "PREVIOUS_CHANNEL",
        "pause" to "TOGGLE_PLAY_PAUSE", "close player" to "CLOSE_PLAYER", "volume up" to "VOLUME", "volume down" to "VOLUME",
        "mute" to "VOLUME", "brightness up" to "BRIGHTNESS", "brightness down" to "BRIGHTNESS", "quality 480p" to "SET_QUALITY",
        "tell me about" to "MOVIE_INFO", "show sports channels" to "FILTER_CATEGORY",
    ).map { NeliCommandTemplate(it.first, it.second, NeliCommandCategory.CHANNEL_AND_MOVIE) } + listOf(
        "open library" to "NAVIGATE_TAB", "open account" to "NAVIGATE_TAB", "dark mode on" to "DARK_MODE",
        "lock my screen" to "LOCK_SCREEN", "open dictation" to "OPEN_DICTATION", "what time is it" to "TELL_TIME",
        "set alarm for 7 30" to "SET_ALARM", "set a timer for 5 minutes" to "SET_TIMER", "call mom" to "PLACE_CALL",
        "directions to" to "MAPS_DIRECTIONS", "turn on flashlight" to "FLASHLIGHT_ON", "open whatsapp" to "LAUNCH_APP",
        "weather in dar es salaam" to "LIVE_WEATHER", "find my phone" to "FIND_MY_PHONE",
    ).map { NeliCommandTemplate(it.first, it.second, NeliCommandCategory.APP_AND_PERSONAL) } + listOf(
        "suggest movies" to "SUGGEST_MOVIES", "new swahili movies" to "SUGGEST_MOVIES", "search for" to "SEARCH",
        "download 5 action movies" to "DOWNLOAD_RANDOM", "delete all downloads" to "DELETE_ALL_DOWNLOADS",
    ).map { NeliCommandTemplate(it.first, it.second, NeliCommandCategory.SUGGEST_SEARCH_DOWNLOAD) }

    val totalCommandCount: Int get() = templates.size

    /** The template nearest in spelling or wording; null when none is even loosely alike. */
    fun findClosest(query: String): ClosestCommandMatch? {
        val q = NeliAiEngine.normalize(query)
        if (q.isBlank()) return null
        return templates
            .map { ClosestCommandMatch(it, NeliAiEngine.matchScore(q, it.canonicalQuery) / 100f) }
            .maxByOrNull { it.similarityScore }
            ?.takeIf { it.similarityScore >= 0.35f }
    }
}
