/*
 * Turns shared links into app routes, finds the matching catalog item or live channel, and builds
 * outgoing share links. Incoming links pass through isNeliPlayDeepLinkUri and then parseUri, which
 * returns a NeliDeepLinkRoute. Watch tokens then go to resolveWatchItem, which searches the local
 * repository catalog first and falls back to two web JSON endpoints through executeGetJson and
 * parseCatalogItemPayload. Network calls share one lazily built OkHttp client and run on
 * Dispatchers.IO. Share links are built from WEB_BASE_URL plus a share code derived from the
 * token's hash, so the same token always yields the same link.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves shared NeliPlay links into Android routes and builds share links.
 */
object NeliDeepLinkManager {

    const val ANDROID_PACKAGE_NAME = "com.nelitv.app"
    const val RELEASE_SHA256_FINGERPRINT = ""

    /**
     * Used as the fallback origin whenever a caller passes a blank origin, and as the base of
     * every share URL this object builds.
     */
    const val WEB_BASE_URL = "https://media.example"
    const val CUSTOM_SCHEME = "neliplay"

    private val SUPPORTED_WEB_HOSTS = setOf(
        "media.example",
        "www.media.example",
        "media-one.example",
        "media-two.example"
    )

    /**
     * Built on first use and then reused by every request; redirects are followed, so an endpoint
     * that answers with a redirect still yields the final body.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * Scheme and host are lowercased with Locale.US so the check does not depend on the device
     * locale. A string that java.net.URI cannot parse returns false instead of throwing.
     */
    fun isNeliPlayDeepLinkUri(rawUri: String?): Boolean {
        if (rawUri.isNullOrBlank()) return false
        val uri = runCatching { URI(rawUri.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
        if (scheme == CUSTOM_SCHEME) return true
        // Custom-scheme links are accepted whatever their host; web links must also pass the host
        // check below.
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        return host in SUPPORTED_WEB_HOSTS ||
            host.endsWith(".run.app") && (host.contains("neliplay") || host.startsWith(""))
    }

    fun parseUri(rawUri: String?): NeliDeepLinkRoute? {
        if (!isNeliPlayDeepLinkUri(rawUri)) return null
        // The non-null assertion holds because the check above already rejected null and blank
        // input.
        val uri = runCatching { URI(rawUri!!.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        val query = parseQueryParams(uri.rawQuery)
        // Each non-blank raw path piece is percent-decoded after splitting, so an encoded
        // separator inside a title token survives as part of one segment.
        val segments = uri.rawPath.orEmpty()
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .map { decodeUrlComponent(it) }
            .toMutableList()

        // Custom-scheme links carry the first route segment in the host part
        if (scheme == CUSTOM_SCHEME && host.isNotBlank() && host != "open" && host != "media.example") {
            segments.add(0, host)
        }

        // The first non-blank value among the accepted id keys wins, tried in the order listed.
        val watchId = query["watch"]?.takeIf { it.isNotBlank() }
            ?: query[""]?.takeIf { it.isNotBlank() }
            ?: query["contentId"]?.takeIf { it.isNotBlank() }
            ?: query["watchId"]?.takeIf { it.isNotBlank() }
            ?: query[""]?.takeIf { it.isNotBlank() }
        val shareId = query[""]?.takeIf { it.isNotBlank() }
            ?: query["shareId"]?.takeIf { it.isNotBlank() }
        // Values that are non-numeric, zero or negative become null, so "season=0" is treated as
        // absent.
        val seasonNumber = query["season"]?.toIntOrNull()?.takeIf { it > 0 }
        val episodeNumber = (query[""] ?: query["episode"])?.toIntOrNull()?.takeIf { it > 0 }
        // Several time keys are accepted; see parseResumeSeconds for the formats.
        val resumeSeconds = (query[""] ?: query["time"] ?: query["start"])?.let(::parseResumeSeconds)

        val type = segments.firstOrNull()?.lowercase(Locale.US).orEmpty()
        val slug = segments.getOrNull(1)?.trim().orEmpty()

        when (type) {
            "watch", "movie", "play", "title", "movies-watch" -> {
                // A path token takes priority over a query id. "/watch?watch=abc" has a blank slug
                // and so resolves to "abc". With neither present, control drops to the Home
                // fallback at the end.
                val target = slug.ifBlank { watchId.orEmpty() }
                if (target.isNotBlank()) {
                    return NeliDeepLinkRoute.Watch(
                        token = target,
                        shareId = shareId,
                        seasonNumber = seasonNumber,
                        episodeNumber = episodeNumber,
                        resumeSeconds = resumeSeconds
                    )
                }
            }

            "live", "channel" -> {
                // With no channel in the path or query, the link opens the live tab instead of a
                // channel.
                val channel = slug.ifBlank {
                    query["channel"]?.takeIf { it.isNotBlank() }
                        ?: query[""]?.takeIf { it.isNotBlank() }
                        .orEmpty()
                }
                if (channel.isNotBlank()) {
                    return NeliDeepLinkRoute.Live(channel, shareId)
                }
                return NeliDeepLinkRoute.CatalogTab("live")
            }

            "movies", "series", "shorts", "short-dramas", "anime", "short_dramas" -> {
                // Both short-drama spellings are normalized to the hyphenated tab name. Other tab
                // names pass through unchanged.
                val tab = when (type) {
                    "shorts", "short_dramas" -> "short-dramas"
                    else -> type
                }
                return NeliDeepLinkRoute.CatalogTab(tab)
            }

            "year", "genre", "country" -> {
                // The query key has the same name as the filter type. For example,
                // "/genre?genre=comedy" gives Filter("genre", "comedy"); a missing value falls
                // through to Home.
                val value = slug.ifBlank { query[type].orEmpty() }
                if (value.isNotBlank()) {
                    return NeliDeepLinkRoute.Filter(type, value)
                }
            }

            "search" -> {
                // A Search route is returned even when the query is blank, which yields
                // Search("").
                val q = query[""] ?: query["query"] ?: slug
                return NeliDeepLinkRoute.Search(q.trim())
            }

            "" -> {
                // A root-path link is tried as watch, then live, then search, and only then falls
                // back to Home.
                if (!watchId.isNullOrBlank()) {
                    return NeliDeepLinkRoute.Watch(watchId, shareId, seasonNumber, episodeNumber, resumeSeconds)
                }
                val liveId = query["live"]
                if (!liveId.isNullOrBlank()) {
                    return NeliDeepLinkRoute.Live(liveId, shareId)
                }
                val q = query[""]
                if (!q.isNullOrBlank()) {
                    return NeliDeepLinkRoute.Search(q.trim())
                }
                return NeliDeepLinkRoute.Home
            }
            else -> {
                // An unknown first segment still opens a title when the query carries a watch id.
                if (!watchId.isNullOrBlank()) {
                    return NeliDeepLinkRoute.Watch(watchId, shareId, seasonNumber, episodeNumber, resumeSeconds)
                }
            }
        }

        return NeliDeepLinkRoute.Home
    }

    /**
     * The local catalog is checked first, so an item found there never costs a network request.
     * Otherwise the two web endpoints are tried in order, and a network failure or an unparsable
     * body moves on to the next one. Returns null for a blank token or when every source fails.
     */
    suspend fun resolveWatchItem(
        token: String?,
        preferredWebOrigin: String? = WEB_BASE_URL
    ): ResolvedDeepLinkItem? = withContext(Dispatchers.IO) {
        val normalized = token?.trim().orEmpty()
        if (normalized.isBlank()) return@withContext null

        val localMatch = findLocalMediaByToken(normalized)
        if (localMatch != null) {
            val episodes = MediaContentRepository.getEpisodesForSeries(localMatch.id)
            // A local short drama is labelled "9:16"; other local items get no aspect label.
            return@withContext ResolvedDeepLinkItem(
                media = localMatch,
                episodes = episodes,
                aspectRatioLabel = if (localMatch.isShortDrama) "9:16" else null,
                watchId = normalized,
                fromLocalCatalog = true
            )
        }

        val origin = preferredWebOrigin?.trim().orEmpty().ifBlank { WEB_BASE_URL }.removeSuffix("/")
        val encodedToken = encodePathComponent(normalized)
        val endpoints = listOf(
            "$origin/api/item/$encodedToken",
            "$origin/api/v2/resource/item/$encodedToken"
        )

        for (endpoint in endpoints) {
            val body = executeGetJson(endpoint) ?: continue
            val parsed = parseCatalogItemPayload(body, fallbackToken = normalized)
            if (parsed != null) return@withContext parsed
        }

        null
    }

    /**
     * Does the same web lookup as resolveWatchItem but skips the local catalog, so the result
     * always comes from the network.
     */
    suspend fun fetchCatalogItemFromWebApi(
        token: String?,
        webBaseUrl: String? = WEB_BASE_URL
    ): ResolvedDeepLinkItem? = withContext(Dispatchers.IO) {
        val normalized = token?.trim().orEmpty()
        if (normalized.isBlank()) return@withContext null

        val origin = webBaseUrl?.trim().orEmpty().ifBlank { WEB_BASE_URL }.removeSuffix("/")
        val encodedToken = encodePathComponent(normalized)
        val endpoints = listOf(
            "$origin/api/item/$encodedToken",
            "$origin/api/v2/resource/item/$encodedToken"
        )

        for (endpoint in endpoints) {
            val body = executeGetJson(endpoint) ?: continue
            val parsed = parseCatalogItemPayload(body, fallbackToken = normalized)
            if (parsed != null) return@withContext parsed
        }

        null
    }

    /**
     * The Android-specific endpoint is tried first. An empty page also moves on to the next
     * endpoint, so an empty list here means both failed or returned nothing. Page and limit are
     * inserted into the URL unchecked.
     */
    suspend fun fetchAndroidCatalogPage(
        page: Int = 1,
        limit: Int = 40,
        webBaseUrl: String? = WEB_BASE_URL
    ): List<MediaContent> = withContext(Dispatchers.IO) {
        val origin = webBaseUrl?.trim().orEmpty().ifBlank { WEB_BASE_URL }.removeSuffix("/")
        val endpoints = listOf(
            "$origin/api/android/catalog?page=$page&limit=$limit",
            "$origin/api/catalog?page=$page&limit=$limit"
        )

        for (endpoint in endpoints) {
            val body = executeGetJson(endpoint) ?: continue
            val items = parseAndroidCatalogPagePayload(body)
            if (items.isNotEmpty()) return@withContext items
        }

        emptyList()
    }

    /**
     * Only JSON object bodies are parsed. Any JSON error inside runCatching turns into null rather
     * than an exception.
     */
    fun parseCatalogItemPayload(jsonBody: String, fallbackToken: String = ""): ResolvedDeepLinkItem? {
        val root = jsonBody.trim()
        if (root.isBlank() || !root.startsWith("{")) return null

        return runCatching {
            val json = JSONObject(root)
            // The fields may be wrapped in "item", "data" or "content"; with none of these
            // present, the root object itself is treated as the item.
            val item = json.optJSONObject("item")
                ?: json.optJSONObject("data")
                ?: json.optJSONObject("content")
                ?: json

            val id = item.optString("").ifBlank { item.optString("contentId") }
                .ifBlank { item.optString("watchId") }
                .ifBlank { fallbackToken }
                .trim()
            val title = item.optString("title").ifBlank { item.optString("name") }.trim()
            // An item needs both an id and a title; without either it is rejected rather than
            // shown half-filled.
            if (id.isBlank() || title.isBlank()) return@runCatching null

            val streamUrl = item.optString("streamUrl").ifBlank { item.optString("playbackUrl") }
                .ifBlank { item.optString("videoUrl") }
                .trim()
            val posterUrl = item.optString("posterUrl").ifBlank { item.optString("poster") }
                .ifBlank { item.optString("thumbnailUrl") }
                .trim()
            val backdropUrl = item.optString("backdropUrl").ifBlank { item.optString("backdrop") }
                .ifBlank { posterUrl }
                .trim()
            val aspectRatio = item.optString("videoAspectRatio").ifBlank { item.optString("aspectRatio") }
                .trim()
            val categoryRaw = item.optString("type").ifBlank { item.optString("contentType") }
                .ifBlank { item.optString("category") }
                .trim()
            val category = categoryRaw.lowercase(Locale.US)

            val episodesJson = item.optJSONArray("episodes")
            val episodes = parseEpisodesArray(episodesJson, id, posterUrl)

            // An item counts as short if the aspect ratio says vertical in any of three spellings
            // or the category mentions "short". Every short item is also a series.
            val isShort = aspectRatio.contains("9:16") || aspectRatio.equals("vertical", ignoreCase = true)
                || aspectRatio.equals("portrait", ignoreCase = true) || category.contains("short")
            val isSeries = episodes.isNotEmpty() || category == "series" || category == "" || category == "tv_show"
                || category.contains("drama") || isShort

            // The order of the branches decides ties. Category "short_drama" becomes "short_drama"
            // even though it also contains "drama", and an item that is both short and anime is
            // "short_drama".
            val kind = when {
                isShort -> "short_drama"
                category.contains("anime") -> "anime"
                category.contains("doc") -> "documentary"
                isSeries -> "series"
                else -> "movie"
            }

            val genres = parseStringList(item.opt("genres") ?: item.opt("genre"))
            // The fallback is the first parsed genre, then the raw "genre" string, then a default
            // chosen by kind.
            val primaryGenre = genres.firstOrNull().orEmpty().ifBlank {
                item.optString("genre").ifBlank { if (isShort) "Short Drama" else if (isSeries) "Drama" else "Action" }
            }

            val countries = parseStringList(
                item.opt("productionCountries") ?: item.opt("countries") ?: item.opt("country")
            )
            // An explicit URL wins. Otherwise the first entry of "subtitles" is used, either an
            // object's "url" or "src" or a plain string.
            val subtitleUrl = item.optString("subtitleUrl").ifBlank {
                val subtitles = item.optJSONArray("subtitles")
                if (subtitles != null && subtitles.length() > 0) {
                    when (val first = subtitles.opt(0)) {
                        is JSONObject -> first.optString("url").ifBlank { first.optString("src") }
                        is String -> first
                        else -> ""
                    }
                } else {
                    ""
                }
            }
            // A missing or non-positive numeric duration falls back to parsing a string form, then
            // to 0.
            val durationSeconds = item.optLong("", 0L).takeIf { it > 0L }
                ?: item.optString("").toLongOrNull()
                ?: 0L

            // The type field is only ever "series" or "movie"; the finer kind goes into
            // contentType. When the item has no stream of its own, the first episode's stream is
            // used for both the URL and the format.
            val media = MediaContent(
                id = id,
                title = title,
                type = if (isSeries) "series" else "movie",
                posterUrl = posterUrl,
                backdropUrl = backdropUrl,
                streamUrl = streamUrl.ifBlank { episodes.firstOrNull()?.streamUrl.orEmpty() },
                streamFormat = inferStreamFormat(streamUrl.ifBlank { episodes.firstOrNull()?.streamUrl.orEmpty() }),
                genre = primaryGenre,
                subGenres = genres.ifEmpty { listOf(primaryGenre) },
                duration = item.optString("duration").ifBlank {
                    // A positive runtime in minutes becomes a bare digit string, for example 95
                    // gives "95". Zero or a missing value gives an empty string.
                    item.optInt("runtimeMinutes", 0).takeIf { it > 0 }?.let { "$it" }.orEmpty()
                },
                rating = item.optString("rating").ifBlank { item.optString("voteAverage") }.ifBlank { "8.0" },
                synopsis = item.optString("synopsis").ifBlank { item.optString("overview") }
                    .ifBlank { item.optString("description") }
                    .trim(),
                durationSeconds = durationSeconds,
                releaseYear = item.optString("releaseYear").ifBlank { item.optString("year") }.ifBlank { "2026" },
                episodeCount = episodes.size,
                productionCountries = countries,
                subtitleUrl = subtitleUrl,
                watchId = item.optString("watchId").ifBlank { id },
                providerId = "neliplay_web",
                contentType = kind
            )

            ResolvedDeepLinkItem(
                media = media,
                episodes = episodes,
                aspectRatioLabel = aspectRatio,
                watchId = item.optString("shareId").trim(),
                fromLocalCatalog = true
            )
        }.getOrNull()
    }

    /**
     * Accepts either a bare JSON array or an object wrapping the array under one of four keys.
     * Anything else, or any parse error, returns an empty list.
     */
    fun parseAndroidCatalogPagePayload(jsonBody: String): List<MediaContent> {
        val root = jsonBody.trim()
        if (root.isBlank()) return emptyList()

        return runCatching {
            val array = when {
                root.startsWith("[") -> JSONArray(root)
                root.startsWith("{") -> {
                    val json = JSONObject(root)
                    json.optJSONArray("items")
                        ?: json.optJSONArray("data")
                        ?: json.optJSONArray("catalog")
                        ?: json.optJSONArray("results")
                }
                else -> null
            } ?: return@runCatching emptyList()

            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // Each entry is serialized again and parsed without a fallback token, so
                    // entries missing an id or title are dropped silently.
                    parseCatalogItemPayload(item.toString())?.media?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Lookups run from strictest to loosest and the first hit wins: id, then provider id, then a
     * positive numeric tmdbId, then the slugified title and original title. Reordering them
     * changes which item a token opens. By default it searches the repository catalog's current
     * value.
     */
    fun findLocalMediaByToken(token: String, catalog: List<MediaContent> = MediaContentRepository.mediaCatalog.value): MediaContent? {
        val normalized = token.trim()
        if (normalized.isBlank()) return null
        val slug = slugify(normalized)
        val numericTmdb = normalized.toLongOrNull()

        return catalog.firstOrNull { it.id.equals(normalized, ignoreCase = true) }
            ?: catalog.firstOrNull { it.id.removePrefix("").equals(normalized.removePrefix(""), ignoreCase = true) }
            ?: catalog.firstOrNull { !it.providerId.isNullOrBlank() && it.providerId.equals(normalized, ignoreCase = true) }
            ?: numericTmdb?.takeIf { it > 0L }?.let { tmdb -> catalog.firstOrNull { it.tmdbId == tmdb } }
            ?: catalog.firstOrNull { slugify(it.title) == slug }
            ?: catalog.firstOrNull { !it.originalTitle.isNullOrBlank() && slugify(it.originalTitle) == slug }
    }

    /**
     * When the live channel flow is still empty, the prioritized full list is searched instead.
     */
    fun resolveLiveChannel(
        token: String,
        channels: List<LiveChannel> = ChannelRepository.liveChannelsFlow.value.ifEmpty {
            ChannelRepository.getPrioritizedAllChannels()
        }
    ): LiveChannel? {
        val normalized = token.trim()
        if (normalized.isBlank()) return null
        val slug = slugify(normalized)
        // Turns a slug-like token back into words, for example "news-24" becomes "news 24", so it
        // can be compared with display names.
        val humanName = normalized.replace("-", " ").replace("_", " ").trim()
        return channels.firstOrNull { it.id.equals(normalized, ignoreCase = true) }
            ?: channels.firstOrNull { slugify(it.id) == slug || slugify(it.name) == slug }
            ?: channels.firstOrNull { it.name.equals(humanName, ignoreCase = true) }
            ?: channels.firstOrNull { it.name.contains(humanName, ignoreCase = true) }
    }

    /**
     * The id, or the title's slug when the id is blank, becomes the path token. The share code is
     * always added, so the query part is never empty. Season and episode are included only when
     * positive. Resume time is included only above 5 seconds, so 5 is left out and 6 is kept.
     */
    fun buildWatchShareUrl(
        media: MediaContent,
        episodeNumber: Int? = null,
        seasonNumber: Int? = null,
        resumeSeconds: Long? = null
    ): String {
        val watchToken = media.id.removePrefix("").trim().ifBlank { slugify(media.title) }
        // The same token always gives the same code, so repeated shares of one title produce
        // identical links.
        val stableShareId = buildStableShareCode(watchToken)
        val encodedWatchId = encodePathComponent(watchToken)
        val query = buildList {
            add("" + stableShareId)
            if (seasonNumber != null && seasonNumber > 0) add("season=$seasonNumber")
            if (episodeNumber != null && episodeNumber > 0) add("" + episodeNumber)
            if (resumeSeconds != null && resumeSeconds > 5L) add("" + resumeSeconds)
        }.joinToString("&")
        return "$WEB_BASE_URL/watch/$encodedWatchId?$query"
    }

    /**
     * Falls back to the channel name's slug when the id is blank.
     */
    fun buildLiveShareUrl(channel: LiveChannel): String {
        val liveToken = channel.id.trim().ifBlank { slugify(channel.name) }
        val stableShareId = buildStableShareCode(liveToken)
        val encodedLiveId = encodePathComponent(liveToken)
        return "$WEB_BASE_URL/live/$encodedLiveId" + "" + stableShareId
    }

    fun shareMediaContent(
        context: Context,
        media: MediaContent,
        episodeNumber: Int? = null,
        seasonNumber: Int? = null,
        resumeSeconds: Long? = null
    ) {
        val shareUrl = buildWatchShareUrl(media, episodeNumber, seasonNumber, resumeSeconds)
        // The episode label is added only for a positive episode number, and the season part only
        // for a positive season.
        val episodeLabel = if (episodeNumber != null && episodeNumber > 0) {
            val seasonPart = if (seasonNumber != null && seasonNumber > 0) "" + seasonNumber + "" else ""
            seasonPart + episodeNumber + ")"
        } else ""
        val shareText = "Watch \"${media.title}${episodeLabel}\" on NeliPlay:\n$shareUrl"
        launchShareSheet(context, "${media.title} on NeliPlay", shareText)
    }

    /**
     * A channel that is not a live broadcast is shared as on-demand content. The link comes from
     * its resolved MediaContent when there is one, and otherwise from its series id or its own id.
     * Only true live broadcasts get a "/live/" link.
     */
    fun shareLiveChannel(context: Context, channel: LiveChannel) {
        if (!channel.isLiveBroadcast) {
            val sharedMedia = MediaContentRepository.resolveMediaForPlaybackChannel(channel)
            if (sharedMedia != null) {
                shareMediaContent(
                    context = context,
                    media = sharedMedia,
                    episodeNumber = channel.episodeNumber?.takeIf { it > 0 },
                    seasonNumber = channel.seasonNumber?.takeIf { it > 0 }
                )
                return
            }
            val watchToken = channel.seriesId.orEmpty().ifBlank {
                channel.id.removePrefix("").removePrefix("").removePrefix("")
            }
            val shareUrl = "$WEB_BASE_URL/watch/${encodePathComponent(watchToken)}" + "" + buildStableShareCode(watchToken)
            launchShareSheet(context, "${channel.name} on NeliPlay", "Watch \"${channel.name}\" on NeliPlay:\n$shareUrl")
            return
        }
        val shareUrl = buildLiveShareUrl(channel)
        launchShareSheet(context, "${channel.name} Live on NeliPlay", "Watch ${channel.name} LIVE on NeliPlay:\n$shareUrl")
    }

    /**
     * Any unrecognized slug, including "live", maps to "Movies".
     */
    fun mapCatalogTabToGenreTitle(tabSlug: String): String {
        return when (tabSlug.lowercase(Locale.US)) {
            "movies" -> "Movies"
            "series" -> "Series"
            "shorts", "short-dramas", "short_dramas" -> "Short Drama"
            "anime" -> "Anime"
            else -> "Movies"
        }
    }

    /**
     * Dashes and underscores become spaces first. Countries are upper-cased, so "us" gives
     * "Country: US". Other filters are title-cased word by word, so "science-fiction" gives
     * "Science Fiction". An empty value falls back to "Movies".
     */
    fun mapFilterToGenreTitle(filterType: String, value: String): String {
        val normalizedValue = value.replace("-", " ").replace("_", " ").trim()
        return when (filterType.lowercase(Locale.US)) {
            "year" -> "Year: $normalizedValue"
            "country" -> "Country: ${normalizedValue.uppercase(Locale.US)}"
            else -> normalizedValue.split(" ").filter { it.isNotBlank() }.joinToString(" ") {
                it.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.US) else ch.toString() }
            }.ifBlank { "Movies" }
        }
    }

    private fun launchShareSheet(context: Context, subject: String, text: String) {
        // Failures such as having no app to handle the chooser are swallowed, so sharing never
        // crashes the caller.
        runCatching {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            val chooser = Intent.createChooser(shareIntent, "Share via").apply {
                // Starting an activity from a non-Activity context such as the application context
                // needs FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        }
    }

    /**
     * This makes a blocking call, so callers here wrap it in Dispatchers.IO. A non-2xx status, a
     * blank body or any exception all return null.
     */
    internal fun executeGetJson(url: String): String? {
        return runCatching {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "NeliPlay-Android/2.6")
                .get()
                .build()

            // The use block closes the response on every path, and the return null inside it
            // leaves executeGetJson itself.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                response.body?.string()?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /**
     * The result is sorted by season and then episode, whatever order the array had.
     */
    private fun parseEpisodesArray(arr: JSONArray?, seriesId: String, fallbackPoster: String): List<EpisodeItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        return buildList {
            for (index in 0 until arr.length()) {
                val ep = arr.optJSONObject(index) ?: continue
                val url = ep.optString("streamUrl").ifBlank { ep.optString("playbackUrl") }
                    .ifBlank { ep.optString("url") }
                    .trim()
                // An episode without any playable URL is skipped.
                if (url.isBlank()) continue

                // A missing season becomes 1 and a missing episode number becomes the entry's
                // position plus one, so the third entry gives episode 3. Skipped entries still
                // count toward that position. Both values are clamped to at least 1.
                val season = ep.optInt("seasonNumber", ep.optInt("season", 1)).coerceAtLeast(1)
                val episodeNum = ep.optInt("episodeNumber", ep.optInt("episode", index + 1)).coerceAtLeast(1)
                val id = ep.optString("").ifBlank { seriesId + "" + season + "" + episodeNum }

                add(
                    EpisodeItem(
                        id = id,
                        seriesId = seriesId,
                        seasonNumber = season,
                        episodeNumber = episodeNum,
                        title = ep.optString("title").ifBlank { ep.optString("name") }.ifBlank { "Episode $episodeNum" },
                        description = ep.optString("overview").ifBlank { ep.optString("description") },
                        thumbnailUrl = ep.optString("stillPath").ifBlank { ep.optString("thumbnailUrl") }.ifBlank { fallbackPoster },
                        streamUrl = url,
                        streamFormat = inferStreamFormat(url),
                        runtime = ep.optInt("runtime", 45).coerceAtLeast(1),
                        subtitleUrl = ep.optString("subtitleUrl")
                    )
                )
            }
        }.sortedWith(
            compareBy<EpisodeItem>({ it.seasonNumber }, { it.episodeNumber })
        )
    }

    /**
     * A JSON array is read element by element. A string is split on commas, pipes and slashes, so
     * "Action, Drama|Sci-Fi" gives ["Action", "Drama", "Sci-Fi"]. Any other value gives an empty
     * list.
     */
    private fun parseStringList(raw: Any?): List<String> {
        return when (raw) {
            is JSONArray -> buildList {
                for (i in 0 until raw.length()) {
                    val value = raw.optString(i).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
            is String -> raw.split(",", "|", "/").map { it.trim() }.filter { it.isNotBlank() }
            else -> emptyList()
        }
    }

    private fun parseQueryParams(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        val output = linkedMapOf<String, String>()
        rawQuery.split(*charArrayOf()).forEach { chunk ->
            if (chunk.isBlank()) return@forEach
            val separator = chunk.indexOf('=')
            // Chunks with no "=" or with an empty key, such as "=x", are ignored. A later
            // duplicate key overwrites the earlier one, and "a=" keeps an empty value.
            if (separator <= 0) return@forEach
            val key = decodeUrlComponent(chunk.substring(0, separator))
            val value = decodeUrlComponent(chunk.substring(separator + 1))
            if (key.isNotBlank()) output[key] = value
        }
        return output
    }

    private fun parseResumeSeconds(raw: String): Long? {
        val normalized = raw.trim().lowercase(Locale.US)
        if (normalized.isBlank()) return null
        // Plain digits are taken as seconds, so "90" gives 90. A negative number such as "-5"
        // returns null rather than going on to the pattern.
        normalized.toLongOrNull()?.let { return it.takeIf { seconds -> seconds >= 0L } }

        // Groups 1-3 hold hours, minutes and seconds
        val match = Regex("").matchEntire(normalized) ?: return null
        val hours = match.groupValues[1].toLongOrNull() ?: 0L
        val minutes = match.groupValues[2].toLongOrNull() ?: 0L
        val seconds = match.groupValues[3].toLongOrNull() ?: 0L
        // Example: 1 hour, 2 minutes and 3 seconds gives 3600 + 120 + 3 = 3723. A total of zero
        // returns null.
        val total = hours * 3600L + minutes * 60L + seconds
        return total.takeIf { it > 0L }
    }

    private fun inferStreamFormat(url: String): String {
        // The query string is removed and the text lowercased before the suffix checks, so signed
        // URLs are judged by their path.
        val clean = url.substringBefore("?").lowercase(Locale.US)
        return when {
            clean.endsWith("") -> ""
            clean.endsWith("") -> "dash"
            else -> ""
        }
    }

    private fun buildStableShareCode(token: String): String {
        // The signed hash is read as unsigned and written in base 36, so "a" (hash 97) gives "2p".
        val hash = token.hashCode().toUInt().toString(36)
        return "" + hash
    }

    /**
     * Lowercases with Locale.US before the replacements. It is applied to both sides of every
     * comparison here, so tokens and titles are normalized the same way.
     */
    private fun slugify(value: String): String {
        return value.lowercase(Locale.US)
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
    }

    internal fun encodePathComponent(value: String): String {
        // URLEncoder produces form encoding, which turns spaces into "+". Replacing them gives
        // path-safe "%20", so "my show" becomes "my%20show". A literal "+" has already been
        // encoded as "%2B" and is not affected.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    private fun decodeUrlComponent(value: String): String {
        // A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is then
        // returned unchanged. Note that URLDecoder turns "+" into a space.
        return runCatching { URLDecoder.decode(value, "UTF-8") }.getOrElse { value }
    }
}
