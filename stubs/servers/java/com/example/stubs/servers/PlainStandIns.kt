/*
 * Plain stand-ins for services whose work is not done here:
 * - title translation, Google's gtx endpoint (translate.googleapis.com/translate_a/single) and
 *   MyMemory (api.mymemory.translated.net/get): each line of q is looked up in the small glossary
 *   stubs/servers/data/glossary.json; a line it lacks comes back as it was sent;
 * - the remote AI center (ai-center.example/v1/assistant/command): answers that it cannot help;
 * - the weather service wttr.in (/{city}?format=j1): the few cities of
 *   stubs/servers/data/weather.json, 404 for any other.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object TranslationStandIn : HttpHandler {
    private val glossary = JSONObject(File(StandInServers.dataDir, "glossary.json").readText())

    private fun translate(text: String) = text.split('\n').joinToString("\n") { glossary.optString(it.trim(), it) }

    override fun handle(exchange: HttpExchange) {
        val q = exchange.query()
        val text = q["q"] ?: return exchange.respond(400, "missing q")
        when (exchange.requestURI.path) {
            "/translate_a/single" -> {
                // One segment per line, as gtx splits its answer: [[[translated, original, ...], ...], null, sourceLang].
                val segments = JSONArray()
                text.split('\n').forEachIndexed { i, line ->
                    val end = if (i < text.count { it == '\n' }) "\n" else ""
                    segments.put(JSONArray().put(translate(line) + end).put(line + end).put(JSONObject.NULL).put(JSONObject.NULL).put(1))
                }
                exchange.json(JSONArray().put(segments).put(JSONObject.NULL).put(q["sl"] ?: "auto"))
            }
            "/get" -> exchange.json(JSONObject().put("responseStatus", 200)
                .put("responseData", JSONObject().put("translatedText", translate(text)).put("match", 1)))
            else -> exchange.respond(404, "not found")
        }
    }
}

object AiCenterStandIn : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/v1/assistant/command" || exchange.requestMethod != "POST") return exchange.respond(404, "not found")
        exchange.bodyText()
        exchange.json(JSONObject().put("handled", false).put("reply", "The remote assistant is not available here.").put("actions", JSONArray()))
    }
}

object WeatherStandIn : HttpHandler {
    private val cities = JSONObject(File(StandInServers.dataDir, "weather.json").readText())

    override fun handle(exchange: HttpExchange) {
        val city = URLDecoder.decode(exchange.requestURI.rawPath.trim('/'), "UTF-8").replace('+', ' ')
        val name = cities.keySet().firstOrNull { it.equals(city, ignoreCase = true) } ?: return exchange.respond(404, "Unknown location")
        val weather = cities.getJSONObject(name)
        exchange.json(JSONObject()
            .put("current_condition", JSONArray().put(JSONObject().put("temp_C", weather.getString("temp_C")).put("FeelsLikeC", weather.getString("FeelsLikeC"))
                .put("weatherDesc", JSONArray().put(JSONObject().put("value", weather.getString("desc"))))))
            .put("nearest_area", JSONArray().put(JSONObject().put("areaName", JSONArray().put(JSONObject().put("value", name))))))
    }
}
