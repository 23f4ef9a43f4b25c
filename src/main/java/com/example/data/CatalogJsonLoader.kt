/*
 * Builds the app's in-memory catalog from two bundled assets: a movie list in JSON and a series
 * list that is either structured JSON or a line-based text format. loadCatalog reads both assets.
 * parseMoviesJson turns each movie object into one MediaContent. parseSeriesJsonOrCv collects one
 * raw block per season, from JSON objects and from text entries, and mergeRawSeriesBlocks groups
 * those blocks by normalized name into a series MediaContent plus its EpisodeItem rows. A stream
 * URL is either given directly or built from a domain key and a path, using a streamDomains map
 * read from the root of the same file. Reading and movie parsing fall back to empty values on
 * failure, and series text that fails as JSON is reparsed as plain lines.
 */
package com.example.data

import android.content.Context
import com.example.model.AudioTrackOption
import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.model.SeriesSeason
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object CatalogJsonLoader {
    /**
     * One episode before merging. Text-parsed lines never set audioTracks, so only JSON episode
     * objects carry tracks.
     */
    private data class RawEpisodeEntry(
        val episodeNumber: Int,
        val title: String,
        val streamUrl: String,
        val audioTracks: List<AudioTrackOption> = emptyList()
    )

    /**
     * One season of one series, read from either source. Blocks whose names normalize to the same
     * key are later merged into a single series.
     */
    private data class RawSeriesSeasonBlock(
        val name: String,
        val tmdbUrl: String,
        val tmdbId: Long,
        val seasonNumber: Int,
        val genre: String,
        val country: String,
        val year: String,
        val lang: String,
        val posterUrl: String,
        val backdropUrl: String,
        val episodes: List<RawEpisodeEntry>
    )

    // ───────────────────────── PUBLIC ENTRY ─────────────────────────

    fun loadCatalog(context: Context): LoadedJsonCatalog {
        /**
         * A missing or unreadable asset arrives here as an empty string, which both parsers treat
         * as no data.
         */
        val movieJson = readAssetText(context, "movie.json")
        val seriesJson = readAssetText(context, "series.json")

        val movies = parseMoviesJson(movieJson)
        /**
         * Series media and their episodes are produced together. In the combined media list,
         * movies come before series.
         */
        val (seriesMedia, episodes) = parseSeriesJsonOrCv(seriesJson)

        return LoadedJsonCatalog(
            media = movies + seriesMedia,
            episodes = episodes
        )
    }

    // ───────────────────────── ASSET + IO ─────────────────────────

    private fun readAssetText(context: Context, fileName: String): String {
        // Any exception, such as a missing asset or an IO error, is swallowed here, and the caller
        // receives an empty string.
        return runCatching {
            context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("")
    }

    // ───────────────────────── TMDB PARSING ─────────────────────────

    fun extractTmdbIdFromUrl(url: String?): Long {
        // 0L means no id and is returned for null or blank input and for text with no usable
        // number.
        if (url.isNullOrBlank()) return 0L
        val trimmed = url.trim()

        // A bare number is taken directly, so "603" gives 603. Otherwise the first
        // "movie/<digits>" or "tv/<digits>" segment is used, so ".../tv/1399-name" gives 1399.
        return trimmed.toLongOrNull()
            ?: Regex("""(?:movie|tv)/(\d+)""", RegexOption.IGNORE_CASE)
                .find(trimmed)
                ?.groupValues
                ?.getOrNull(1)
                ?.toLongOrNull()
            ?: 0L
    }

    // ───────────────────────── STREAM DOMAIN RESOLVER ─────────────────────────

    private fun parseStreamDomains(root: JSONObject): Map<String, String> {
        // Keys and values are trimmed, one trailing slash is removed from each value, and pairs
        // with a blank key or value are dropped. A root without streamDomains yields an empty map.
        val domains = mutableMapOf<String, String>()
        val domainsObj = root.optJSONObject("streamDomains") ?: return domains
        domainsObj.keys().forEach { key ->
            val domain = domainsObj.optString(key, "").trim().removeSuffix("/")
            if (key.isNotBlank() && domain.isNotBlank()) {
                domains[key.trim()] = domain
            }
        }
        return domains
    }

    private fun resolveStreamUrl(
        directUrl: String,
        domainKey: String,
        streamPath: String,
        domains: Map<String, String>
    ): String {
        // A non-blank direct URL always wins. Otherwise the domain base and the path are joined.
        if (directUrl.trim().isNotBlank()) return directUrl.trim()

        val base = domains[domainKey.trim()].orEmpty().removeSuffix("/")
        val path = streamPath.trim()

        // Without a known base or a path, the path is returned as is, so it may stay relative or
        // be empty. With base "B", path "x/a" and path "/x/a" both give "B/x/a".
        if (base.isBlank() || path.isBlank()) return path
        return base + if (path.startsWith("/")) path else "/$path"
    }

    private fun detectStreamFormat(url: String): String {
        // The query string is removed and the text lowercased before the suffix checks.
        val clean = url.substringBefore("?").lowercase(Locale.US)
        return when {
            clean.endsWith("") || clean.endsWith(".mkv") -> ""
            clean.endsWith("") -> ""
            clean.endsWith("") -> "dash"
            else -> ""
        }
    }

    /**
     * Known codes and names map to fixed labels. Anything else is uppercased, so "de" gives "DE",
     * and a blank value gives "Original".
     */
    private fun languageCodeToLabel(lang: String): String = when (lang.trim().lowercase(Locale.US)) {
        "en", "eng", "english" -> "English"
        "hi", "hindi" -> "Hindi"
        "ko", "korean" -> "Korean"
        "sw", "swahili", "kiswahili" -> "Swahili"
        "fr", "french" -> "French"
        "es", "spanish" -> "Spanish"
        else -> lang.trim().uppercase(Locale.US).ifBlank { "Original" }
    }

    // ───────────────────────── MOVIES JSON ─────────────────────────

    fun parseMoviesJson(rawJson: String): List<MediaContent> {
        // Blank input returns at once, without building a JSONObject.
        if (rawJson.isBlank()) return emptyList()

        // Any exception discards the whole list, including movies parsed before the error.
        return runCatching {
            val root = JSONObject(rawJson)
            val domains = parseStreamDomains(root)
            // runCatching is inline, so this return leaves parseMoviesJson itself with an empty
            // list when the "movies" array is absent.
            val array = root.optJSONArray("movies") ?: return emptyList()
            val movies = mutableListOf<MediaContent>()

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val title = obj.optString("title", "").trim()
                // Entries without a title are skipped. The number falls back to the entry's
                // 1-based position in the array and later feeds the entity id.
                if (title.isBlank()) continue

                val number = obj.optInt("number", i + 1)

                val tmdbUrl = obj.optString("", "")
                    .ifBlank { obj.optString("", "") }
                    .trim()

                // A positive explicit id is preferred. Otherwise the id is parsed from the URL,
                // and it may end up 0.
                val tmdbId = obj.optLong("", 0L).takeIf { it > 0L }
                    ?: extractTmdbIdFromUrl(tmdbUrl)

                // ── Audio tracks ──
                val tracks = mutableListOf<AudioTrackOption>()
                // Tracks whose URL resolves to blank are dropped. The stored lang is lowercased,
                // and a missing label is derived from the language.
                obj.optJSONArray("tracks")?.let { tArr ->
                    for (t in 0 until tArr.length()) {
                        val to = tArr.optJSONObject(t) ?: continue
                        val lang = to.optString("lang", "").trim()

                        val streamUrl = resolveStreamUrl(
                            directUrl = to.optString("streamUrl", ""),
                            domainKey = to.optString("streamDomainKey", ""),
                            streamPath = to.optString("streamPath", ""),
                            domains = domains
                        )

                        if (streamUrl.isNotBlank()) {
                            tracks.add(
                                AudioTrackOption(
                                    lang = lang.lowercase(Locale.US),
                                    label = to.optString("label", "").ifBlank { languageCodeToLabel(lang) },
                                    streamUrl = streamUrl
                                )
                            )
                        }
                    }
                }

                // ── Default playback ──
                val defaultStreamUrl = resolveStreamUrl(
                    directUrl = obj.optString("streamUrl", ""),
                    domainKey = obj.optString("streamDomainKey", ""),
                    streamPath = obj.optString("streamPath", ""),
                    domains = domains
                ).ifBlank {
                    // If the movie gives no URL of its own, the track found by this language check
                    // is used, then the first track, then an empty string.
                    tracks.find { it.lang.equals("", true) }?.streamUrl
                        ?: tracks.firstOrNull()?.streamUrl
                        ?: ""
                }

                val langCode = obj.optString("lang", "").trim().lowercase(Locale.US)
                // The Swahili flag comes from the movie's lang code, any track's lang, or a
                // case-insensitive "swahili" in the title. It drives the tag, audio mode, language
                // fields and label below.
                val isSwahili = langCode == "" || langCode == "swahili" ||
                        tracks.any { it.lang.equals("", true) } ||
                        title.contains("swahili", true)

                val genre = obj.optString("genre", "Action").trim().ifBlank { "Action" }
                val country = obj.optString("country", "International").trim().ifBlank { "International" }

                // The year is read as text first. Only when that is blank do the integer read and
                // the 1900 floor apply, with "2026" as the default.
                val year = obj.optString("year", "").trim().ifBlank {
                    obj.optInt("year", 2026).takeIf { it > 1900 }?.toString() ?: "2026"
                }

                val rating = obj.optString("rating", "8.0").trim().ifBlank { "8.0" }
                val duration = obj.optString("duration", "").trim()

                val posterUrl = obj.optString("posterUrl", "").trim()
                // A blank backdrop reuses the poster URL.
                val backdropUrl = obj.optString("backdropUrl", "").trim().ifBlank { posterUrl }

                val defaultSynopsis = "$title ($year$genre cinema from $country streaming in HD on Velora."
                val synopsis = obj.optString("synopsis", "").trim().ifBlank { defaultSynopsis }

                val safeTitle = title.lowercase(Locale.US).replace(Regex(""), "_").trim(*charArrayOf()).take(36)
                // A known id gives "<tmdbId>_<number>", so id 603 with number 4 gives "603_4".
                // Without an id, the number is paired with the shortened title.
                val entityId = if (tmdbId > 0L) "${tmdbId}_$number" else "${number}_$safeTitle"

                // Null tags are filtered here, and distinct() later removes duplicates, for
                // example when the genre is itself "Popular".
                val rawTags = listOf("Popular", "Movies", genre, if (isSwahili) "Swahili" else null).filterNotNull()
                val format = detectStreamFormat(defaultStreamUrl)

                movies.add(
                    MediaContent(
                        id = entityId,
                        title = title,
                        type = "movie",
                        posterUrl = posterUrl,
                        backdropUrl = backdropUrl,
                        streamUrl = defaultStreamUrl,
                        streamFormat = format,
                        genre = genre,
                        subGenres = rawTags.distinct(),
                        duration = duration,
                        rating = rating,
                        network = "Velora Cinema",
                        audioMode = if (isSwahili) "Swahili Narrated" else "Original Audio",
                        production = country,
                        synopsis = synopsis,
                        isHd = true,
                        originalLanguage = langCode.ifBlank { if (isSwahili) "" else "" },
                        isSwahiliNarratedMovie = isSwahili,
                        audioLanguageLabel = if (isSwahili) "Swahili" else "",
                        isOriginal = true,
                        isPopular = true,
                        isDownloadable = true,
                        isKidsApproved = genre.equals("Animation", true) || genre.equals("Kids", true),
                        releaseYear = year,
                        tmdbId = tmdbId,
                        productionCountries = listOf(country),
                        audioTracks = tracks,
                        tmdbUrl = tmdbUrl
                    )
                )
            }
            // Movies keep the order of the JSON array.
            movies
        }.getOrDefault(emptyList())
    }

    // ───────────────────────── SERIES PARSING ─────────────────────────

    fun parseSeriesJsonOrCv(rawText: String): Pair<List<MediaContent>, List<EpisodeItem>> {
        // Blank input yields two empty lists.
        if (rawText.isBlank()) return emptyList<MediaContent>() to emptyList()

        val trimmed = rawText.trim()
        val allBlocks = mutableListOf<RawSeriesSeasonBlock>()

        // Text starting with "{" is tried as JSON. If anything on that path throws, the whole text
        // is reparsed as the line format with no domain map.
        if (trimmed.startsWith("{")) {
            runCatching {
                val root = JSONObject(trimmed)
                val domains = parseStreamDomains(root)

                // Each series object yields at most one block, and objects without a name are
                // skipped.
                root.optJSONArray("series")?.let { seriesArray ->
                    for (i in 0 until seriesArray.length()) {
                        val obj = seriesArray.optJSONObject(i) ?: continue
                        val block = parseStructuredSeriesObject(obj, domains)
                        if (block != null) allBlocks.add(block)
                    }
                }

                // Each cvEntries string is parsed as its own multi-line text, using the file's
                // domain map.
                root.optJSONArray("cvEntries")?.let { cvArray ->
                    for (i in 0 until cvArray.length()) {
                        val line = cvArray.optString(i, "").trim()
                        if (line.isNotBlank()) {
                            allBlocks.addAll(parseCvTextBlocks(line, domains))
                        }
                    }
                }
            }.onFailure {
                allBlocks.addAll(parseCvTextBlocks(trimmed, emptyMap()))
            }
        } else {
            allBlocks.addAll(parseCvTextBlocks(trimmed, emptyMap()))
        }

        // Without blocks, no merging is done.
        if (allBlocks.isEmpty()) return emptyList<MediaContent>() to emptyList()
        return mergeRawSeriesBlocks(allBlocks)
    }

    /**
     * The name comes from "name", then from "title". A blank name returns null, so the object is
     * skipped.
     */
    private fun parseStructuredSeriesObject(obj: JSONObject, domains: Map<String, String>): RawSeriesSeasonBlock? {
        val name = obj.optString("name", "").ifBlank { obj.optString("title", "") }.trim()
        if (name.isBlank()) return null

        val tmdbUrl = obj.optString("", "").ifBlank { obj.optString("", "") }.ifBlank { obj.optString("", "") }.trim()
        val tmdbId = obj.optLong("", 0L).takeIf { it > 0L } ?: extractTmdbIdFromUrl(tmdbUrl)

        // The season number is clamped to at least 1.
        val seasonNumber = obj.optInt("season", 1).coerceAtLeast(1)
        val genre = obj.optString("genre", "Drama").trim().ifBlank { "Drama" }
        val country = obj.optString("country", "International").trim().ifBlank { "International" }

        val year = obj.optString("year", "").trim().ifBlank {
            obj.optInt("year", 2025).takeIf { it > 1900 }?.toString() ?: "2025"
        }

        val lang = obj.optString("lang", "").trim().lowercase(Locale.US)
        val posterUrl = obj.optString("posterUrl", "").trim()
        val backdropUrl = obj.optString("backdropUrl", "").trim()

        val episodes = mutableListOf<RawEpisodeEntry>()
        // A missing episodes array still produces a block, with no episodes. Text blocks, by
        // contrast, are only emitted when they have episodes.
        val episodesArray = obj.optJSONArray("episodes") ?: JSONArray()

        for (i in 0 until episodesArray.length()) {
            // Episode items may be mixed. Strings are parsed as text lines, objects are read field
            // by field, and any other type is ignored.
            when (val item = episodesArray.opt(i)) {
                is String -> {
                    // The fallback episode number is the item's 1-based position.
                    val parsed = parseCvEpisodeLine(item, i + 1, domains)
                    if (parsed != null) episodes.add(parsed)
                }
                is JSONObject -> {
                    // The number comes from "episode", then "number", then the position, and is
                    // clamped to at least 1.
                    val epNum = item.optInt("episode", item.optInt("number", i + 1)).coerceAtLeast(1)
                    val epTitle = item.optString("title", "").ifBlank { "Episode $epNum" }

                    val audioTracks = mutableListOf<AudioTrackOption>()
                    item.optJSONArray("tracks")?.let { arr ->
                        for (t in 0 until arr.length()) {
                            val to = arr.optJSONObject(t) ?: continue
                            val tLang = to.optString("lang", "").trim()
                            val tUrl = resolveStreamUrl(
                                to.optString("streamUrl", ""),
                                to.optString("streamDomainKey", ""),
                                to.optString("streamPath", ""),
                                domains
                            )
                            if (tUrl.isNotBlank()) {
                                // Unlike movie tracks, the lang keeps its original case and the
                                // label is always derived.
                                audioTracks.add(AudioTrackOption(tLang, languageCodeToLabel(tLang), tUrl))
                            }
                        }
                    }

                    // Without an own URL, the episode uses its first track. Episodes that still
                    // have no URL are dropped.
                    val streamUrl = resolveStreamUrl(
                        item.optString("streamUrl", ""),
                        item.optString("streamDomainKey", ""),
                        item.optString("streamPath", ""),
                        domains
                    ).ifBlank { audioTracks.firstOrNull()?.streamUrl ?: "" }

                    if (streamUrl.isNotBlank()) {
                        episodes.add(RawEpisodeEntry(epNum, epTitle, streamUrl, audioTracks))
                    }
                }
            }
        }

        return RawSeriesSeasonBlock(
            name, tmdbUrl, tmdbId, seasonNumber, genre, country, year,
            lang, posterUrl, backdropUrl, episodes
        )
    }

    /**
     * Works as a line state machine. Header lines set state for the current block, episode lines
     * append to it, and any other line starts a new series name.
     */
    private fun parseCvTextBlocks(text: String, domains: Map<String, String>): List<RawSeriesSeasonBlock> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()

        val blocks = mutableListOf<RawSeriesSeasonBlock>()
        var curName = ""
        var curTmdbUrl = ""
        var curSeason = 1
        var curLang = ""
        var curGenre = "Drama"
        var curEps = mutableListOf<RawEpisodeEntry>()

        // Emits a block only when both a name and episodes exist, filling country, year and images
        // with defaults. The episode list is cleared either way.
        fun flushBlock() {
            if (curName.isNotBlank() && curEps.isNotEmpty()) {
                // toList() copies the episodes, so clearing curEps afterwards does not empty the
                // stored block.
                blocks.add(
                    RawSeriesSeasonBlock(
                        curName, curTmdbUrl, extractTmdbIdFromUrl(curTmdbUrl),
                        curSeason, curGenre, "International", "2025",
                        curLang, "", "", curEps.toList()
                    )
                )
            }
            curEps.clear()
        }

        // A season header must be the whole line, such as "Season 2".
        val seasonRx = Regex("""^season\s*(\d+)$""", RegexOption.IGNORE_CASE)
        val tmdbRx = Regex("", RegexOption.IGNORE_CASE)
        // Matches only at the start of the line, and leading zeros are skipped, so "Ep 07" gives
        // 7.
        val epRx = Regex("""^(?:ep|episode)\s*0*(\d+)""", RegexOption.IGNORE_CASE)
        val langRx = Regex("""^lang(?:uage)?\s*[:=]?\s*(\w+)$""", RegexOption.IGNORE_CASE)
        val genreRx = Regex("""^genre\s*[:=]?\s*(.+)$""", RegexOption.IGNORE_CASE)

        for (line in lines) {
            // Checks run in a fixed order: season, tmdb, language, genre, episode, then name. A
            // line that matches an earlier pattern never reaches the later ones.
            val seasonMatch = seasonRx.find(line)
            if (seasonMatch != null) {
                // A new season under the same name flushes the previous season's episodes. Name,
                // language and genre carry over.
                if (curEps.isNotEmpty()) flushBlock()
                curSeason = seasonMatch.groupValues[1].toIntOrNull()?.coerceAtLeast(1) ?: 1
                continue
            }

            val tmdbMatch = tmdbRx.find(line)
            if (tmdbMatch != null) { curTmdbUrl = tmdbMatch.groupValues[1].trim(); continue }

            val langMatch = langRx.find(line)
            if (langMatch != null) { curLang = langMatch.groupValues[1].trim().lowercase(Locale.US); continue }

            val genreMatch = genreRx.find(line)
            if (genreMatch != null) { curGenre = genreMatch.groupValues[1].trim(); continue }

            if (epRx.containsMatchIn(line)) {
                // The fallback number is the count of episodes in this block so far plus one.
                val ep = parseCvEpisodeLine(line, curEps.size + 1, domains)
                if (ep != null) curEps.add(ep)
                continue
            }

            // Anything else is a series name. Flush previous block.
            if (curEps.isNotEmpty()) {
                flushBlock()
                curTmdbUrl = ""
                curSeason = 1
            }
            curName = line
        }
        // Emits the trailing block, which has no later line to trigger a flush.
        flushBlock()
        return blocks
    }

    private fun parseCvEpisodeLine(
        line: String,
        fallbackNum: Int,
        domains: Map<String, String>
    ): RawEpisodeEntry? {
        // Finds "ep" or "episode" anywhere in the line, unlike the anchored check in
        // parseCvTextBlocks, and falls back to the caller's number.
        val epNum = Regex("(?:ep|episode)\\s*0*(\\d+)", RegexOption.IGNORE_CASE)
            .find(line)?.groupValues?.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(1)
            ?: fallbackNum

        // A plain http(s) link wins over the other URL form
        val fullUrl = Regex("""(https?://[^\s)]+)""", RegexOption.IGNORE_CASE)
            .find(line)?.groupValues?.getOrNull(1)?.trim()
            ?: Regex("").find(line)?.groupValues?.getOrNull(1)?.trim()

        // A line with no URL returns null and is dropped by the callers.
        var streamUrl = fullUrl.orEmpty().trim()
        if (streamUrl.isBlank()) return null

        // Relative URLs get the first domain in the map's iteration order. With an empty map, as
        // on the text path, they stay relative.
        if (!streamUrl.startsWith("http", true)) {
            val base = domains.values.firstOrNull().orEmpty().removeSuffix("/")
            if (base.isNotBlank()) {
                streamUrl = base + if (streamUrl.startsWith("/")) streamUrl else "/$streamUrl"
            }
        }

        // The title is always "Episode N", and no audio tracks are attached.
        return RawEpisodeEntry(epNum, "Episode $epNum", streamUrl)
    }

    private fun mergeRawSeriesBlocks(
        blocks: List<RawSeriesSeasonBlock>
    ): Pair<List<MediaContent>, List<EpisodeItem>> {
        // Groups are keyed by the lowercased, normalized name, so names differing only in case
        // merge. groupBy keeps the order in which each key first appears.
        val byName = blocks.groupBy { block ->
            block.name.lowercase(Locale.US).replace(Regex(""), "_").trim(*charArrayOf())
        }

        val mediaList = mutableListOf<MediaContent>()
        val masterEpisodes = mutableListOf<EpisodeItem>()

        byName.forEach { (safeId, groupBlocks) ->
            val first = groupBlocks.first()

            // The first non-blank URL and the first positive id are taken, each scanning the
            // blocks in input order.
            val tmdbUrl = groupBlocks.firstOrNull { it.tmdbUrl.isNotBlank() }?.tmdbUrl.orEmpty()
            val tmdbId = groupBlocks.firstOrNull { it.tmdbId > 0L }?.tmdbId ?: 0L

            // The first genre other than the default "Drama" wins. Otherwise the first block's
            // genre is used.
            val resolvedGenre = groupBlocks.firstOrNull { it.genre.isNotBlank() && it.genre != "Drama" }?.genre
                ?: first.genre.ifBlank { "Drama" }

            val resolvedCountry = groupBlocks.firstOrNull { it.country.isNotBlank() && it.country != "International" }?.country
                ?: first.country.ifBlank { "International" }

            // The earliest year wins. A non-numeric year counts as 2025, so "2019" and "soon" give
            // "2019".
            val resolvedYear = groupBlocks.minOf { it.year.toIntOrNull() ?: 2025 }.toString()

            val isSwahili = groupBlocks.any { it.lang.equals("", true) || it.lang.equals("swahili", true) }

            val seasonsMap = mutableMapOf<Int, MutableList<RawEpisodeEntry>>()
            // Blocks are processed by season, in input order within a season because sortedBy is
            // stable. The first entry with a given episode number is kept, and later duplicates in
            // that season are dropped.
            groupBlocks.sortedBy { it.seasonNumber }.forEach { block ->
                val list = seasonsMap.getOrPut(block.seasonNumber) { mutableListOf() }
                block.episodes.forEach { ep ->
                    if (list.none { it.episodeNumber == ep.episodeNumber }) list.add(ep)
                }
            }

            val seasons = mutableListOf<SeriesSeason>()
            val seriesEpisodes = mutableListOf<EpisodeItem>()

            // Seasons are emitted in ascending order, each with its episodes sorted by number.
            seasonsMap.entries.sortedBy { it.key }.forEach { (seasonNum, epList) ->
                val sortedEps = epList.sortedBy { it.episodeNumber }

                seasons.add(SeriesSeason(seasonNum, "Season $seasonNum", sortedEps.size, resolvedYear, "${first.name} — Season $seasonNum (${sortedEps.size} episodes)"))

                sortedEps.forEach { ep ->
                    seriesEpisodes.add(
                        EpisodeItem(
                            id = "$safeId$seasonNum${ep.episodeNumber}",
                            seriesId = safeId,
                            seasonNumber = seasonNum,
                            episodeNumber = ep.episodeNumber,
                            title = ep.title,
                            description = "${first.name} • Season $seasonNum Episode ${ep.episodeNumber}",
                            thumbnailUrl = first.backdropUrl.ifBlank { first.posterUrl },
                            streamUrl = ep.streamUrl,
                            streamFormat = detectStreamFormat(ep.streamUrl),
                            runtime = 48,
                            releaseDate = resolvedYear,
                            isSwahili = isSwahili,
                            audioLanguageLabel = if (isSwahili) "Swahili" else "",
                            isHd = true,
                            isDownloadable = true,
                            audioTracks = ep.audioTracks,
                            tmdbUrl = tmdbUrl
                        )
                    )
                }
            }

            // The series' default stream is the first episode of its lowest season, or empty when
            // no episodes exist.
            val primaryStream = seriesEpisodes.firstOrNull()?.streamUrl.orEmpty()
            val sCount = seasons.size.coerceAtLeast(1)
            val eCount = seriesEpisodes.size

            val seasonsText = buildString {
                append("$sCount Season")
                if (sCount > 1) append("")
                append("$eCount")
                if (eCount != 1) append("")
            }

            mediaList.add(
                MediaContent(
                    id = safeId,
                    title = first.name,
                    type = "series",
                    posterUrl = first.posterUrl,
                    backdropUrl = first.backdropUrl.ifBlank { first.posterUrl },
                    streamUrl = primaryStream,
                    streamFormat = detectStreamFormat(primaryStream),
                    genre = resolvedGenre,
                    subGenres = listOf("Popular", "Series", resolvedGenre, if (isSwahili) "Swahili" else null).filterNotNull().distinct(),
                    duration = seasonsText,
                    rating = "8.2",
                    network = "Velora Series",
                    audioMode = if (isSwahili) "Swahili Narrated" else "Original Audio",
                    production = resolvedCountry,
                    synopsis = "${first.name}$seasonsText streaming on Velora.",
                    isHd = true,
                    originalLanguage = if (isSwahili) "" else first.lang.ifBlank { "" },
                    isSwahiliNarratedMovie = isSwahili,
                    audioLanguageLabel = if (isSwahili) "Swahili" else "",
                    isOriginal = true,
                    isPopular = true,
                    isDownloadable = true,
                    releaseYear = resolvedYear,
                    tmdbId = tmdbId,
                    productionCountries = listOf(resolvedCountry),
                    seasonCount = sCount,
                    episodeCount = eCount,
                    seasons = seasons,
                    tmdbUrl = tmdbUrl
                )
            )
            // Episodes of every series go into one flat list, in the same group order as the media
            // list.
            masterEpisodes.addAll(seriesEpisodes)
        }

        return mediaList to masterEpisodes
    }
}
