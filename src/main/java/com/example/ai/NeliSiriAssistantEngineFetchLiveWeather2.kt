/*
 * Fetches current weather for a city on the IO dispatcher and turns it into a spoken reply plus a
 * shorter summary. It uses the engine's weatherHttpClient to request the JSON format and reads the
 * first current_condition entry. Any failure, including a non-success status, an empty body or
 * missing required JSON, is caught and becomes a fallback response that carries a web-search
 * action instead.
 */
package com.example.ai

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun NeliSiriAssistantEngine.fetchLiveWeatherBlock(city: String): NeliAiCommandResponse = withContext(Dispatchers.IO) {
    try {
        // A blank city leaves the path empty so the service picks the location itself; the label
        // then comes from nearest_area further down.
        val encodedCity = if (city.isBlank()) "" else URLEncoder.encode(city, "UTF-8")
        val url = "https://wttr.in/$encodedCity?format=j1"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "NeliTv-Assistant/1.0")
            .build()
        
        // The use block closes the response even when parsing throws.
        weatherHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            // A null body becomes an empty string, which JSONObject cannot parse, so it also ends
            // in the fallback.
            val bodyStr = response.body?.string() ?: ""
            val root = JSONObject(bodyStr)
            // This field is required, because getJSONArray and getJSONObject throw when it is
            // missing; every field read after this uses opt calls and falls back to defaults.
            val currentCondition = root.getJSONArray("current_condition").getJSONObject(0)
            
            val tempC = currentCondition.optString("temp_C", "")
            // If the feels-like value is missing, the reply repeats the actual temperature rather
            // than showing a blank.
            val feelsLikeC = currentCondition.optString("FeelsLikeC", tempC)
            val weatherDesc = currentCondition.optJSONArray("weatherDesc")?.optJSONObject(0)?.optString("value", "") ?: ""
            
            val nearestArea = root.optJSONArray("nearest_area")?.optJSONObject(0)
                ?.optJSONArray("areaName")?.optJSONObject(0)?.optString("value", "")
            
            // An explicit city is echoed as the user typed it, for example "Paris". A blank
            // request uses the service's area name, and falls back to "your area" when none is
            // returned.
            val quickLocation = if (city.isBlank()) {
                (nearestArea ?: "").ifBlank { "your area" }
            } else {
                city
            }
            
            val statusReply = "In $quickLocation right now, it's $tempC°C ($weatherDesc), feeling like $feelsLikeC°C."
            
            val summary = "In $quickLocation right now, it's $tempC degrees and $weatherDesc."
            
            NeliAiCommandResponse(
                intent = "LIVE_WEATHER",
                confidence = 0.99f,
                replyText = statusReply,
                replySpeech = summary,
                sourceLabel = "Neli Live Weather"
            )
        }
    } catch (e: Exception) {
        // A blank city searches "weather today"; otherwise, for example, "Oslo" searches "weather
        // in Oslo".
        val searchQuery = if (city.isBlank()) "weather today" else "weather in $city"
        val locationLabel = if (city.isBlank()) "your location" else city
        NeliAiCommandResponse(
            intent = "WEATHER_SEARCH_FALLBACK",
            confidence = 0.92f,
            replyText = "Opening live weather forecast for $locationLabel!",
            replySpeech = "Opening today's weather forecast.",
            sourceLabel = "Neli Weather",
            action = NeliAiAction.WebSearch(searchQuery)
        )
    }
}
