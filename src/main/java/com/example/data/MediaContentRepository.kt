/*
 * The in-memory catalogue: the titles and each series' episodes as StateFlows, the lookups the
 * screens, the player and the deep links make, the merge of provider and bundled records, and the
 * entry points of the syncs whose bodies live in the MediaContentRepository*.kt, Sync*.kt, Fetch*.kt
 * and translation/enrichment files of this package.
 */
package com.example.data

import android.content.Context
import com.example.data.enrichAllCatalogItemsWithTmdb as enrichAllCatalogItemsWithTmdbTask
import com.example.data.searchHongniuRemote as searchHongniuRemoteTask
import com.example.data.startContinuousAutoPull as continuousAutoPullLoop
import com.example.model.CastMember
import com.example.model.EpisodeItem
import com.example.model.HongniuCatalogPage
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.model.TmdbMatchStatus
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object MediaContentRepository {
    internal val _mediaCatalog = MutableStateFlow<List<MediaContent>>(emptyList())
    val mediaCatalog: StateFlow<List<MediaContent>> = _mediaCatalog.asStateFlow()

    // Episodes of each series, keyed by the series id.
    internal val _episodesBySeriesId = MutableStateFlow<Map<String, List<EpisodeItem>>>(emptyMap())

    // Held by every catalogue sync; not reentrant, so nothing called under it takes it again.
    internal val catalogSyncMutex = Mutex()
    internal val tokenSyncMutex = Mutex()
    internal val _hasSyncedRealFirebaseMovies = MutableStateFlow(false)
    internal val _firebaseSyncStatus = MutableStateFlow("")
    internal var hasSyncedInitialCatalog = false

    // The catalogue ships no built-in demo titles; every title comes from the assets or a sync.
    val DEMO_FALLBACK_MOVIE_IDS: Set<String> = emptySet()

    data class MergeCounts(val savedNew: Int = 0, val updated: Int = 0, val duplicates: Int = 0)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var autoPullJob: Job? = null
    private var jsonCatalogLoaded = false

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // ---------------------------------------------------------------- lookups

    fun getMediaById(id: String): MediaContent? = _mediaCatalog.value.firstOrNull { it.id == id }

    fun getEpisodesForSeries(seriesId: String): List<EpisodeItem> =
        _episodesBySeriesId.value[seriesId].orEmpty()
            .sortedWith(EpisodeSeasonThenNumberComparator(EpisodeSeasonComparator()))

    /** Every other title: same genre first, then the same audio mode, then featured or trending. */
    fun getRelatedMedia(id: String, genre: String): List<MediaContent> {
        val current = getMediaById(id)
        return _mediaCatalog.value.filter { it.id != id }.sortedWith(
            RelatedFeaturedComparator(RelatedNarratedComparator(RelatedGenreComparator(genre), current))
        )
    }

    fun getLatest2026NonAdultMovies(limit: Int): List<MediaContent> =
        _mediaCatalog.value.filter { !it.isAdult && !it.isSeries && it.releaseYear.startsWith("2026") }
            .sortedWith(ReleaseYearDescendingComparator())
            .take(limit)

    /** The catalogue's instance of this title (same id or same provider record), added when missing. */
    fun ensureMediaInCatalog(media: MediaContent): MediaContent {
        findStored(_mediaCatalog.value, media)?.let { return it }
        _mediaCatalog.value = _mediaCatalog.value + media
        return media
    }

    fun ensureEpisodesInCatalog(episodes: List<EpisodeItem>) {
        val merged = _episodesBySeriesId.value.toMutableMap()
        for ((seriesId, incoming) in episodes.groupBy { it.seriesId }) {
            merged[seriesId] = (merged[seriesId].orEmpty() + incoming).distinctBy { it.id }
        }
        _episodesBySeriesId.value = merged
    }

    /**
     * The first web image among the preferred and fallback URLs, then the raw URL when it is an
     * image itself, else the app's logo, so an image view never gets a blank address.
     */
    fun resolveGuaranteedMediaImageUrl(preferredUrl: String, fallbackUrl: String, rawUrl: String): String {
        fun isWeb(url: String) = url.startsWith("http://", true) || url.startsWith("https://", true)
        val rawIsImage = rawUrl.substringBefore("?").lowercase().let { path ->
            listOf(".jpg", ".jpeg", ".png", ".webp").any { path.endsWith(it) }
        }
        return listOf(preferredUrl.trim(), fallbackUrl.trim()).firstOrNull { isWeb(it) }
            ?: rawUrl.trim().takeIf { isWeb(it) && rawIsImage }
            ?: "android.resource://com.example/drawable/neli_logo"
    }

    /** The title behind a player channel: the series of an episode, or the title itself. */
    fun resolveMediaForPlaybackChannel(channel: LiveChannel): MediaContent? =
        getMediaById(channel.seriesId.ifBlank { channel.parentSeriesId.ifBlank { channel.id } })

    // ---------------------------------------------------------------- merging

    /**
     * Upserts provider records by provider key (or id) and their episodes by series. A stored
     * title keeps its TMDB match and any English text the incoming record lacks. Records repeated
     * within one batch count as duplicates. Runs under catalogSyncMutex, so it never takes it.
     */
    fun mergeProviderRecordsSafely(
        items: List<MediaContent>,
        episodesBySeriesId: Map<String, List<EpisodeItem>>
    ): MergeCounts {
        var savedNew = 0
        var updated = 0
        var duplicates = 0
        val catalog = _mediaCatalog.value.toMutableList()
        val seen = HashSet<String>()
        for (item in items) {
            if (!seen.add(providerKey(item))) {
                duplicates++
                continue
            }
            val index = findStored(catalog, item)?.let { catalog.indexOf(it) } ?: -1
            if (index < 0) {
                catalog.add(item)
                savedNew++
                continue
            }
            val stored = catalog[index]
            val matched = stored.tmdbMatchStatus == TmdbMatchStatus.MATCHED
            catalog[index] = item.copy(
                id = stored.id,
                title = if (matched || TitleTranslationService.containsCjk(item.title)) stored.title else item.title,
                originalTitle = stored.originalTitle.ifBlank { item.originalTitle },
                synopsis = if (matched || TitleTranslationService.containsCjk(item.synopsis)) stored.synopsis else item.synopsis,
                posterUrl = if (matched) stored.posterUrl else item.posterUrl.ifBlank { stored.posterUrl },
                backdropUrl = if (matched) stored.backdropUrl else item.backdropUrl.ifBlank { stored.backdropUrl },
                cast = preferRicherCast(stored.cast, item.cast),
                tmdbId = stored.tmdbId,
                tmdbUrl = stored.tmdbUrl,
                tmdbMatchStatus = stored.tmdbMatchStatus
            )
            updated++
        }
        _mediaCatalog.value = catalog
        val episodes = episodesBySeriesId.filterValues { it.isNotEmpty() }
        if (episodes.isNotEmpty()) _episodesBySeriesId.value = _episodesBySeriesId.value + episodes
        return MergeCounts(savedNew, updated, duplicates)
    }

    /** Adds a fetched page to the pipeline metrics; the fourth argument is the number of a page that failed. */
    fun recordPageMetricsLocked(page: HongniuCatalogPage, counts: MergeCounts, stage: String, pagesDelta: Int? = null) {
        val catalog = _mediaCatalog.value
        HongniuApiService.recordPipelinePageOutcome(
            page = page,
            savedNew = counts.savedNew,
            updated = counts.updated,
            duplicates = counts.duplicates,
            catalogTotal = catalog.size,
            unmatchedTmdb = catalog.count { it.tmdbMatchStatus != TmdbMatchStatus.MATCHED },
            withSources = catalog.count { it.playbackSources.isNotEmpty() || it.streamUrl.isNotBlank() },
            withoutSources = catalog.count { it.playbackSources.isEmpty() && it.streamUrl.isBlank() },
            syncMode = stage,
            failedPageNumber = pagesDelta
        )
    }

    /** The list with more portraits wins; an empty list never replaces a filled one. */
    fun preferRicherCast(a: List<CastMember>, b: List<CastMember>): List<CastMember> =
        if (b.count { it.imageUrl.isNotBlank() } > a.count { it.imageUrl.isNotBlank() } || a.isEmpty()) b else a

    fun updateSingleEnrichedMedia(media: MediaContent) {
        _mediaCatalog.value = _mediaCatalog.value.map { if (it.id == media.id) media else it }
    }

    fun updateSeriesEpisodes(seriesId: String, episodes: List<EpisodeItem>) {
        _episodesBySeriesId.value = _episodesBySeriesId.value + (seriesId to episodes)
    }

    internal fun rotateMovieCatalogOrder() {
        val catalog = _mediaCatalog.value
        val movies = catalog.filter { it.isMovie() }
        if (movies.size < 2) return
        // The first movie moves to the last movie slot; series keep their places.
        val rotated = (movies.drop(1) + movies.first()).iterator()
        _mediaCatalog.value = catalog.map { if (it.isMovie()) rotated.next() else it }
    }

    /** Merges the bundled movie.json and series.json once per process. */
    internal fun loadSwahiliMoviesFromAssetIfNeeded(context: Context) {
        if (jsonCatalogLoaded) return
        val loaded = CatalogJsonLoader.loadCatalog(context)
        loaded.media.forEach { ensureMediaInCatalog(it) }
        ensureEpisodesInCatalog(loaded.episodes)
        jsonCatalogLoaded = true
    }

    // ---------------------------------------------------------------- provider syncs

    /** The first provider page, merged; returns how many titles were new. Called under catalogSyncMutex. */
    internal suspend fun syncHongniuInitialCatalogLocked(forceRefresh: Boolean): Int {
        HongniuApiService.updateSyncProgress(isSyncing = true)
        val page = HongniuApiService.fetchCatalogPage(page = 1, pageSize = 100, forceRefresh = forceRefresh)
        val counts = if (page.errorMessage.isBlank()) {
            mergeProviderRecordsSafely(page.items, page.episodesBySeriesId)
        } else {
            MergeCounts()
        }
        recordPageMetricsLocked(page, counts, "all", if (page.errorMessage.isNotBlank()) 1 else null)
        HongniuApiService.updateSyncProgress(
            isSyncing = false,
            importedCount = _mediaCatalog.value.count { it.providerName == HongniuApiService.PROVIDER_NAME },
            error = page.errorMessage
        )
        return counts.savedNew
    }

    /** Launches the endless pull loop once; the sync that starts it returns at once. */
    internal fun startContinuousAutoPull(context: Context) {
        if (autoPullJob?.isActive == true) return
        val appCtx = context.applicationContext
        autoPullJob = scope.launch { continuousAutoPullLoop(appCtx) }
    }

    suspend fun loadHongniuCategoryPage(typeId: Int?, page: Int, pageSize: Int): HongniuCatalogPage =
        com.example.data.loadHongniuCategoryPage(typeId, page, pageSize)

    suspend fun hydrateHongniuDetailIfNeeded(media: MediaContent): Pair<MediaContent, List<EpisodeItem>> =
        com.example.data.hydrateHongniuDetailIfNeeded(media)

    suspend fun searchHongniuRemote(keyword: String, page: Int = 1): HongniuCatalogPage =
        coroutineScope { searchHongniuRemoteTask(keyword, page) }

    suspend fun enrichAllCatalogItemsWithTmdb() = coroutineScope { enrichAllCatalogItemsWithTmdbTask() }

    suspend fun syncDailyFreshCatalog(context: Context, force: Boolean): Int =
        com.example.data.syncDailyFreshCatalog(context, force)

    // ---------------------------------------------------------------- translation

    suspend fun translateCatalogCjkTitlesToEnglish(context: Context? = null, ids: Set<String>? = null) =
        coroutineScope { translateCjkCatalogTitles(context, ids) }

    suspend fun translateItemListTitlesToEnglish(items: List<MediaContent>): List<MediaContent> {
        val english = TitleTranslationService.translateTitlesBatchToEnglish(items.map { it.title })
        return items.map { item ->
            english[item.title.trim()]?.let { item.copy(title = it, originalTitle = item.originalTitle.ifBlank { item.title }) }
                ?: item
        }
    }

    fun applyCachedEnglishFields(media: MediaContent): MediaContent {
        val title = TitleTranslationService.getCachedEnglishTitle(media.title)
            ?.takeIf { TitleTranslationService.containsCjk(media.title) }
        val synopsis = TitleTranslationService.getCachedEnglishSynopsis(media.synopsis)
            ?.takeIf { TitleTranslationService.containsCjk(media.synopsis) }
        if (title == null && synopsis == null) return media
        return media.copy(
            title = title ?: media.title,
            originalTitle = if (title != null) media.originalTitle.ifBlank { media.title } else media.originalTitle,
            synopsis = synopsis ?: media.synopsis
        )
    }

    suspend fun ensureEnglishTitleAndSynopsis(media: MediaContent): MediaContent {
        val title = TitleTranslationService.translateTitleToEnglish(media.title)
        val synopsis = TitleTranslationService.translateSynopsisToEnglish(media.synopsis)
        if (title == media.title && synopsis == media.synopsis) return media
        return media.copy(
            title = title,
            originalTitle = media.originalTitle.ifBlank { media.title },
            synopsis = synopsis
        )
    }

    // ---------------------------------------------------------------- Firebase catalogue

    /** A blocking GET of the body text; "" on failure unless the caller wants the failure thrown. */
    fun fetchUrlText(url: String, throwOnFailure: Boolean = false): String = try {
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body?.string().orEmpty()
        }
    } catch (e: IOException) {
        if (throwOnFailure) throw e
        ""
    }

    internal fun fetchMoviesDeferred(baseUrl: String, keyQuery: String): String? =
        fetchMovies(baseUrl, keyQuery).takeIf { it.isNotBlank() }

    internal fun fetchSeriesDeferred(baseUrl: String, keyQuery: String): String? =
        fetchSeries(baseUrl, keyQuery).takeIf { it.isNotBlank() }

    internal fun fetchAdultsDeferred(baseUrl: String, keyQuery: String): String? =
        fetchAdults(baseUrl, keyQuery).takeIf { it.isNotBlank() }

    internal fun fetchAdultSingularDeferred(baseUrl: String, keyQuery: String): String? =
        fetchAdultSingular(baseUrl, keyQuery).takeIf { it.isNotBlank() }

    internal fun fetchEpisodesDeferred(baseUrl: String, keyQuery: String): String? =
        fetchEpisodes(baseUrl, keyQuery).takeIf { it.isNotBlank() }

    /**
     * Merges Firestore REST listings ({"documents":[{"name","fields":{key:{stringValue|...}}}]});
     * the fourth listing holds more titles, adults are marked 18+. Returns the records merged.
     */
    internal fun parseFirestoreCollections(
        movies: String?,
        series: String?,
        episodes: String?,
        others: String?,
        adults: String?
    ): Int {
        fun documents(raw: String?): List<JSONObject> {
            val docs = raw?.takeIf { it.isNotBlank() }?.let { JSONObject(it).optJSONArray("documents") } ?: return emptyList()
            return (0 until docs.length()).mapNotNull { docs.optJSONObject(it) }.map { doc ->
                val fields = doc.optJSONObject("fields") ?: JSONObject()
                JSONObject().put("id", doc.optString("name").substringAfterLast('/')).also { plain ->
                    for (key in fields.keys()) {
                        val typed = fields.optJSONObject(key) ?: continue
                        typed.keys().asSequence().firstOrNull()?.let {
                            val value = typed.get(it)
                            plain.put(key, if (it == "arrayValue") firestoreArray(value) else value)
                        }
                    }
                }
            }
        }
        val titles = documents(movies).map { firebaseMedia(it, "movie") } +
            documents(series).map { firebaseMedia(it, "series") } +
            documents(others).map { firebaseMedia(it, "movie") } +
            documents(adults).map { firebaseMedia(it, "movie").copy(rating = "18+") }
        val eps = documents(episodes).map { firebaseEpisode(it) }
        titles.forEach { ensureMediaInCatalog(it) }
        ensureEpisodesInCatalog(eps)
        return titles.size + eps.size
    }

    /**
     * Merges a Realtime Database tree whose children are collections of records keyed by id; a
     * record with a seriesId is an episode. Returns the records merged.
     */
    internal fun parseFirebaseJsonPayload(json: String): Int {
        val root = JSONObject(json)
        var count = 0
        for (collection in root.keys()) {
            val records = root.optJSONObject(collection) ?: continue
            for (key in records.keys()) {
                val record = records.optJSONObject(key) ?: continue
                if (!record.has("id")) record.put("id", key)
                if (record.has("seriesId")) {
                    ensureEpisodesInCatalog(listOf(firebaseEpisode(record)))
                } else {
                    ensureMediaInCatalog(firebaseMedia(record, if (collection == "series") "series" else "movie"))
                }
                count++
            }
        }
        return count
    }

    // ---------------------------------------------------------------- helpers

    // A provider's record is its name and id; the web catalogue's records name only their source
    // ("neliplay_web" on every one), so they go by their own id.
    private fun providerKey(media: MediaContent): String =
        if (media.providerName.isNotBlank() && media.providerId.isNotBlank()) "${media.providerName}:${media.providerId}" else media.id

    // A title (named) that another source already brought, as the web catalogue's copy of a
    // provider title, is the stored one too.
    private fun findStored(catalog: List<MediaContent>, media: MediaContent): MediaContent? =
        catalog.firstOrNull { it.id == media.id } ?: media.providerId.takeIf { it.isNotBlank() }?.let {
            catalog.firstOrNull { stored -> providerKey(stored) == providerKey(media) }
        } ?: media.title.takeIf { it.isNotBlank() }?.let { title ->
            catalog.firstOrNull {
                it.title.equals(title, true) && it.isSeries == media.isSeries &&
                    !(it.providerName == media.providerName && it.providerId.isNotBlank() && media.providerId.isNotBlank())
            }
        }

    // A Firestore arrayValue ({"values":[{type: value}, ...]}) as a plain array of its values.
    private fun firestoreArray(value: Any): JSONArray {
        val values = (value as? JSONObject)?.optJSONArray("values") ?: return JSONArray()
        return JSONArray((0 until values.length()).mapNotNull { i ->
            values.optJSONObject(i)?.let { v -> v.keys().asSequence().firstOrNull()?.let { v.get(it) } }
        })
    }

    // A Firebase record names its fields as MediaContent does.
    private fun firebaseMedia(record: JSONObject, type: String) = MediaContent(
        id = record.optString("id"),
        title = record.optString("title"),
        type = record.optString("type", type),
        posterUrl = record.optString("posterUrl"),
        backdropUrl = record.optString("backdropUrl"),
        streamUrl = record.optString("streamUrl"),
        genre = record.optString("genre"),
        releaseYear = record.optString("releaseYear"),
        rating = record.optString("rating"),
        synopsis = record.optString("synopsis"),
        subGenres = record.optJSONArray("subGenres")?.let { list -> (0 until list.length()).map { list.optString(it) } }
            ?: emptyList(),
        providerName = "firebase"
    )

    private fun firebaseEpisode(record: JSONObject) = EpisodeItem(
        id = record.optString("id"),
        seriesId = record.optString("seriesId"),
        seasonNumber = record.optInt("seasonNumber", 1),
        episodeNumber = record.optInt("episodeNumber", 1),
        title = record.optString("title"),
        thumbnailUrl = record.optString("thumbnailUrl"),
        streamUrl = record.optString("streamUrl")
    )
}
