/*
 * Stands in for TMDB (api.themoviedb.org /3/...): search for movies and shows by title (and year),
 * details with credits (append_to_response), season episodes, the trending, now-playing and
 * top-rated lists, all from the small title set in stubs/servers/data/tmdb.json; calls without an
 * api_key are refused as TMDB refuses them. Also stands in for image.tmdb.org (/t/p/{size}/{file}),
 * serving the image files in stubs/servers/data/images.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object TmdbStandIn : HttpHandler {
    private val titles = JSONObject(File(StandInServers.dataDir, "tmdb.json").readText())
    private fun all(kind: String): List<JSONObject> = titles.optJSONArray(kind)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    override fun handle(exchange: HttpExchange) {
        val q = exchange.query()
        if (q["api_key"].isNullOrBlank()) {
            return exchange.json(JSONObject().put("status_code", 7).put("status_message", "Invalid API key: You must be granted a valid key.").put("success", false), 401)
        }
        val parts = exchange.requestURI.path.removePrefix("/3/").trim('/').split('/')
        val found: Any? = when {
            parts.size == 2 && parts[0] == "search" && parts[1] in setOf("movie", "tv") -> page(search(parts[1], q))
            parts.size == 3 && parts[0] == "trending" -> page(all(parts[1]).filter { it.optBoolean("trending") }.map { summary(parts[1], it) })
            parts == listOf("movie", "now_playing") -> page(all("movie").filter { it.optBoolean("now_playing") }.map { summary("movie", it) })
            parts.size == 2 && parts[1] == "top_rated" -> page(all(parts[0]).filter { it.optBoolean("top_rated") }.map { summary(parts[0], it) })
            parts.size == 2 && parts[0] in setOf("movie", "tv") -> byId(parts[0], parts[1])?.let { details(parts[0], it, q["append_to_response"].orEmpty()) }
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" -> byId("tv", parts[1])?.let { season(it, parts[3]) }
            else -> null
        }
        if (found == null) {
            exchange.json(JSONObject().put("status_code", 34).put("status_message", "The resource you requested could not be found.").put("success", false), 404)
        } else {
            exchange.json(found)
        }
    }

    private fun byId(kind: String, id: String) = all(kind).firstOrNull { it.getLong("id").toString() == id }

    private fun date(kind: String, title: JSONObject) = title.optString(if (kind == "movie") "release_date" else "first_air_date")

    /** Titles whose title or original title holds every word of the query, in the asked year if one is given. */
    private fun search(kind: String, q: Map<String, String>): List<JSONObject> {
        val words = q["query"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val year = (if (kind == "movie") q["year"] ?: q["primary_release_year"] else q["first_air_date_year"]).orEmpty()
        if (words.isEmpty()) return emptyList()
        return all(kind).filter { title ->
            val names = (title.optString("title") + " " + title.optString("name") + " " + title.optString("original_title") + " " +
                title.optString("original_name")).lowercase()
            words.all { names.contains(it) } && (year.isEmpty() || date(kind, title).startsWith(year))
        }.sortedByDescending { it.optDouble("popularity") }.map { summary(kind, it) }
    }

    private fun summary(kind: String, title: JSONObject): JSONObject {
        val out = JSONObject()
        for (key in listOf("id", "title", "name", "original_title", "original_name", "release_date", "first_air_date",
            "overview", "vote_average", "popularity", "poster_path", "backdrop_path")) {
            if (title.has(key)) out.put(key, title.get(key))
        }
        return out.put("media_type", kind).put("genre_ids", JSONArray(title.optJSONArray("genres")?.let { g -> (0 until g.length()).map { g.getJSONObject(it).getInt("id") } }.orEmpty()))
    }

    private fun page(results: List<JSONObject>) =
        JSONObject().put("page", 1).put("results", JSONArray(results)).put("total_results", results.size).put("total_pages", 1)

    private fun details(kind: String, title: JSONObject, append: String): JSONObject {
        val out = JSONObject(title.toString())
        for (key in listOf("trending", "now_playing", "top_rated")) out.remove(key)
        val appended = append.split(',').map { it.trim() }.toSet()
        if ("credits" !in appended) out.remove("credits")
        if ("aggregate_credits" !in appended) out.remove("aggregate_credits")
        out.optJSONArray("seasons")?.let { seasons -> for (i in 0 until seasons.length()) seasons.getJSONObject(i).remove("episodes") }
        return out
    }

    private fun season(show: JSONObject, number: String): JSONObject? {
        val seasons = show.optJSONArray("seasons") ?: return null
        return (0 until seasons.length()).map { seasons.getJSONObject(it) }.firstOrNull { it.getInt("season_number").toString() == number }
    }
}

object TmdbImagesStandIn : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val file = File(StandInServers.dataDir, "images/$name")
        if (!exchange.requestURI.path.startsWith("/t/p/") || !file.isFile) return exchange.respond(404, "not found")
        exchange.respond(200, file.readBytes(), "image/png")
    }
}
