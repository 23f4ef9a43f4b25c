/*
 * The app's view model: the selected tab, media and genre page, the live channels and the
 * catalogue, downloads, the watchlist, the signed-in account with its sign-in actions, offline
 * mode and the list states the tabs keep across tab switches. Each member hands its work to the
 * repositories (ChannelRepository, MediaContentRepository, AuthenticationRepository,
 * OfflineDownloadManager, NeliSubscriptionManager) and the local database; the flow mappers and
 * sign-in and sync pieces it uses follow the class.
 */
package com.example.ui

import android.app.Application
import com.example.player.LivePlayerController
import com.example.player.NeliCastManager
import kotlin.jvm.internal.Ref
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuthRepository
import com.example.data.AuthSessionState
import com.example.data.AuthenticationRepository
import com.example.data.ChannelHealthGuardian
import com.example.data.ChannelRepository
import com.example.data.GoogleAutoSignInResult
import com.example.data.MediaContentRepository
import com.example.data.NeliDeepLinkManager
import com.example.data.NeliFirebaseSyncManager
import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager
import com.example.data.OfflineDownloadManager
import com.example.data.PremiumSubscriptionState
import com.example.data.deleteOfflineDownloadInternal
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.FirebaseConfigEntity
import com.example.data.local.NeliDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.local.WatchlistItemEntity
import com.example.data.registerWithEmailAndPassword
import com.example.data.retryFailedHongniuPages
import com.example.data.sendPasswordResetEmail
import com.example.data.signInAsGuest
import com.example.data.signInWithEmailAndPassword
import com.example.data.signInWithGoogle
import com.example.data.signInWithPhoneNumber
import com.example.data.syncHongniuProviderNow
import com.example.data.syncFromCloudFirestore
import com.example.data.syncFromFirebaseEndpoint
import com.example.data.syncFromRealtimeDatabase
import com.example.data.syncLocalJsonCatalogWithTmdb
import com.example.data.updateUsernameResult
import com.example.model.DownloadQualityOption
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.components.BottomNavTab
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NeliViewModel(application: Application) : AndroidViewModel(application) {

    val appContext: Context = application.applicationContext
    private val dao = NeliDatabase.getInstance(appContext).mediaDao()
    private val auth = AuthenticationRepository(appContext, dao)

    // ── Navigation and selection ──────────────────────────────────────
    private val _selectedTab = MutableStateFlow(BottomNavTab.HOME)
    val selectedTab: StateFlow<BottomNavTab> = _selectedTab.asStateFlow()
    private val _selectedMediaId = MutableStateFlow<String?>(null)
    val selectedMediaId: StateFlow<String?> = _selectedMediaId.asStateFlow()
    private val _pendingGenreFilter = MutableStateFlow<String?>(null)
    val pendingGenreFilter: StateFlow<String?> = _pendingGenreFilter.asStateFlow()

    // Kept here rather than in the tabs so each list keeps its scroll position across tab switches.
    val homeMoviesListState = LazyListState()
    val homeLiveTvListState = LazyListState()
    val discoveryExploreListState = LazyListState()
    val discoverySearchListState = LazyListState()
    val libraryDownloadsListState = LazyListState()

    fun selectTab(tab: BottomNavTab) { _selectedTab.value = tab }
    fun openMediaDetails(mediaId: String) { _selectedMediaId.value = mediaId }
    fun clearSelectedMedia() { _selectedMediaId.value = null }
    fun navigateBackFromMediaDetails() = clearSelectedMedia()
    fun openGenreFilter(genre: String?) { _pendingGenreFilter.value = genre }
    fun consumeGenreFilter() { _pendingGenreFilter.value = null }

    // Closing the full player brings back the detail page of the title it was showing.
    fun onReturnFromWatchPage(channel: LiveChannel) {
        MediaContentRepository.resolveMediaForPlaybackChannel(channel)?.let { openMediaDetails(it.id) }
    }

    // ── Live channels ─────────────────────────────────────────────────
    val liveChannels: StateFlow<List<LiveChannel>> = ChannelRepository.liveChannelsFlow
        .map { ChannelRepository.getPrioritizedAllChannels(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ChannelRepository.getPrioritizedAllChannels())
    private val _selectedLiveCategory = MutableStateFlow("All Channels")
    val selectedLiveCategory: StateFlow<String> = _selectedLiveCategory.asStateFlow()
    private val _isRefreshingLiveTv = MutableStateFlow(false)
    val isRefreshingLiveTv: StateFlow<Boolean> = _isRefreshingLiveTv.asStateFlow()

    fun selectLiveCategory(category: String) { _selectedLiveCategory.value = category }

    fun refreshLiveTvFeed() {
        viewModelScope.launch {
            _isRefreshingLiveTv.value = true
            try {
                withContext(Dispatchers.IO) { runCatching { ChannelRepository.refreshLiveChannels() } }
            } finally {
                _isRefreshingLiveTv.value = false
            }
        }
    }

    // ── Catalogue ─────────────────────────────────────────────────────
    val mediaCatalog: StateFlow<List<MediaContent>> = MediaContentRepository.mediaCatalog
    val episodesCatalog: StateFlow<List<EpisodeItem>> = MediaContentRepository._episodesBySeriesId
        .map { it.values.flatten() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _catalogRotationSeed = MutableStateFlow(System.currentTimeMillis())
    val catalogRotationSeed: StateFlow<Long> = _catalogRotationSeed.asStateFlow()
    private val _isRefreshingDiscovery = MutableStateFlow(false)
    val isRefreshingDiscovery: StateFlow<Boolean> = _isRefreshingDiscovery.asStateFlow()
    private val _discoverySearchQuery = MutableStateFlow("")
    val discoverySearchQuery: StateFlow<String> = _discoverySearchQuery.asStateFlow()

    fun rotateDiscoveryMovies() { _catalogRotationSeed.value = System.currentTimeMillis() }
    fun updateDiscoverySearchQuery(query: String) { _discoverySearchQuery.value = query }

    // force (the Refresh buttons) syncs the provider now, even when a catalogue is already
    // loaded, and retries the provider pages that failed before.
    fun refreshDiscoveryCatalog(force: Boolean = false) {
        if (!force && mediaCatalog.value.isNotEmpty()) return
        viewModelScope.launch {
            _isRefreshingDiscovery.value = true
            try {
                withContext(Dispatchers.IO) {
                    runCatching {
                        if (force) {
                            MediaContentRepository.syncHongniuProviderNow(forceRefresh = true)
                            MediaContentRepository.retryFailedHongniuPages()
                        } else {
                            syncCatalog()
                        }
                    }
                }
            } finally {
                _isRefreshingDiscovery.value = false
            }
        }
    }

    // Called once by HomeScreen on the IO dispatcher, after initializeHomeServices: channels (and
    // the background health audit of their streams), catalogue, interrupted downloads and last the
    // admin-curated catalogue.
    suspend fun refreshStartupData(context: Context) {
        runCatching { ChannelHealthGuardian.runBackgroundHealthAudit(ChannelRepository.refreshLiveChannels()) }
        if (mediaCatalog.value.isEmpty()) runCatching { syncCatalog() }
        val phone = NeliSubscriptionManager.subscriptionState.value.phoneNumber.trim()
        if (phone.isNotBlank()) runCatching { syncSubscriptionByPhone(appContext, phone) }
        runCatching { OfflineDownloadManager.recoverDownloadsAfterRestart(appContext, dao) }
        runCatching { importCuratedCatalogue() }
    }

    // What NeliApp is asked to play in the full player; it plays it and consumes the request.
    private val _pendingPlayback = MutableStateFlow<LiveChannel?>(null)
    val pendingPlayback: StateFlow<LiveChannel?> = _pendingPlayback.asStateFlow()

    fun consumePendingPlayback() { _pendingPlayback.value = null }

    // Playing a title opens its detail page, which holds the player; Play on that page (a TV, or
    // a downloaded copy) goes to the full player, on the local copy when there is one.
    @Suppress("UNUSED_PARAMETER")
    fun playMedia(context: Context, media: MediaContent, isTvDevice: Boolean) {
        MediaContentRepository.ensureMediaInCatalog(media)
        if (_selectedMediaId.value == media.id) {
            _pendingPlayback.value = OfflineDownloadManager.resolveOfflineAwareChannel(context, media.toPlayableChannel(), downloads.value)
        } else {
            openMediaDetails(media.id)
        }
    }

    fun playEpisode(media: MediaContent, episode: EpisodeItem) {
        MediaContentRepository.ensureEpisodesInCatalog(listOf(episode))
        _pendingPlayback.value = OfflineDownloadManager.resolveOfflineAwareChannel(appContext, episode.toPlayableChannel(media.title), downloads.value)
    }

    // ── Downloads ─────────────────────────────────────────────────────
    val downloads: StateFlow<List<DownloadedItemEntity>> = combine(
        dao.getAllDownloads(), OfflineDownloadManager.activeEntities, OfflineDownloadManager.downloadProgress
    ) { room, active, progress -> mergeDownloads(room, active, progress) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val downloadProgress: StateFlow<Map<String, Int>> = OfflineDownloadManager.downloadProgress
    val downloadedIds: StateFlow<Set<String>> = DownloadedIdsFlow(dao.getAllDownloads())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val downloadingIds: StateFlow<Set<String>> = combine(
        dao.getAllDownloads(), OfflineDownloadManager.activeEntities, ::downloadingIds
    ).stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val downloadBannerMessage: StateFlow<String?> = OfflineDownloadManager.downloadBannerMessage

    fun dismissDownloadBanner() { OfflineDownloadManager._downloadBannerMessage.value = null }

    // The row is queued under the title's own id; the quality is the one the picker showed, whose
    // rendition the download takes.
    fun addDownload(media: MediaContent, quality: DownloadQualityOption = DownloadQualityOption.STANDARD_480P) {
        enqueue(DownloadedItemEntity(
            id = media.id, mediaId = media.id, title = media.title, type = media.type, genre = media.genre,
            duration = media.duration, posterUrl = media.posterUrl, streamUrl = media.streamUrl, quality = quality.label
        ))
    }

    fun addEpisodeDownload(episode: EpisodeItem, seriesTitle: String, posterUrl: String, quality: DownloadQualityOption = DownloadQualityOption.STANDARD_480P) {
        val channel = episode.toPlayableChannel(seriesTitle)
        enqueue(DownloadedItemEntity(
            id = episode.id, mediaId = episode.seriesId, title = channel.name, type = "series",
            duration = episode.durationLabel, posterUrl = posterUrl.ifBlank { episode.thumbnailUrl },
            streamUrl = episode.streamUrl, quality = quality.label
        ))
    }

    fun addMultipleEpisodeDownloads(episodes: List<EpisodeItem>, seriesTitle: String, posterUrl: String) =
        episodes.forEach { addEpisodeDownload(it, seriesTitle, posterUrl) }

    fun downloadMedia(media: MediaContent, quality: DownloadQualityOption) = addDownload(media, quality)
    fun startDownload(media: MediaContent) = addDownload(media)
    fun downloadSeason(media: MediaContent, episodes: List<EpisodeItem>) =
        addMultipleEpisodeDownloads(episodes, media.title, media.posterUrl)

    // Without the series (the player's episode of a title not in the catalogue) the episode keeps
    // its own title and thumbnail.
    fun downloadEpisode(media: MediaContent?, episode: EpisodeItem, quality: DownloadQualityOption = DownloadQualityOption.STANDARD_480P) =
        addEpisodeDownload(episode, media?.title.orEmpty(), media?.posterUrl.orEmpty(), quality)

    private fun enqueue(item: DownloadedItemEntity) =
        OfflineDownloadManager.enqueueBackgroundDownload(appContext, dao, item)

    fun removeDownload(media: MediaContent) = deleteDownload(media.id)
    fun pauseDownload(id: String) = OfflineDownloadManager.pauseDownload(id)
    fun cancelDownload(id: String) = deleteDownload(id)

    fun retryDownload(item: DownloadedItemEntity) = enqueue(item)

    fun deleteDownload(id: String) {
        viewModelScope.launch { OfflineDownloadManager.deleteOfflineDownloadInternal(id, dao, appContext) }
    }

    fun deleteAllDownloads() = downloads.value.forEach { deleteDownload(it.id) }

    // ── Watchlist ─────────────────────────────────────────────────────
    val watchlistItems: StateFlow<List<WatchlistItemEntity>> = dao.getWatchlist()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val watchlistIds: StateFlow<Set<String>> = WatchlistIdsFlow(dao.getWatchlist())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    fun toggleWatchlist(media: MediaContent) {
        viewModelScope.launch {
            if (media.id in watchlistIds.value) {
                dao.deleteWatchlistItemById(media.id)
            } else {
                dao.upsertWatchlistItem(WatchlistItemEntity(media.id, media.title, media.posterUrl, media.genre, media.type))
            }
        }
    }

    fun removeWatchlistById(id: String) {
        viewModelScope.launch { dao.deleteWatchlistItemById(id) }
    }

    // ── Account ───────────────────────────────────────────────────────
    private val _hasResolvedInitialAuth = MutableStateFlow(false)
    val hasResolvedInitialAuth: StateFlow<Boolean> = _hasResolvedInitialAuth.asStateFlow()
    val currentUser: StateFlow<UserAccountEntity?> = AuthSessionFlow(dao.observeActiveUser())
        .map { (it as? AuthSessionState.Authenticated)?.user }
        .onEach { _hasResolvedInitialAuth.value = true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val _isAuthLoading = MutableStateFlow(false)
    val isAuthLoading: StateFlow<Boolean> = _isAuthLoading.asStateFlow()
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()
    private val _usernameUpdateMessage = MutableStateFlow<String?>(null)
    val usernameUpdateMessage: StateFlow<String?> = _usernameUpdateMessage.asStateFlow()
    val firebaseConfig: StateFlow<FirebaseConfigEntity> = FirebaseConfigFlow(dao.getFirebaseConfig())
        .stateIn(viewModelScope, SharingStarted.Eagerly, FirebaseConfigEntity())

    fun clearAuthError() { _authError.value = null }
    fun clearUsernameUpdateMessage() { _usernameUpdateMessage.value = null }

    // Runs one auth action with the loading flag up; a failure's message becomes authError.
    private fun authAction(block: suspend () -> Result<*>) {
        viewModelScope.launch {
            _isAuthLoading.value = true
            _authError.value = null
            try {
                block().onFailure { _authError.value = it.message ?: "Sign-in failed." }
            } finally {
                _isAuthLoading.value = false
            }
        }
    }

    private fun googleSignIn(context: Context, interactive: Boolean) = authAction {
        when (val result = auth.signInWithGoogle(context, interactive)) {
            is GoogleAutoSignInResult.UseEmailFallback ->
                if (interactive) Result.failure(IllegalStateException(result.message)) else Result.success(Unit)
            else -> Result.success(Unit)
        }
    }

    fun signInWithGoogle(context: Context) = googleSignIn(context, true)
    fun trySilentGoogleAutoSignIn(context: Context) = googleSignIn(context, false)
    fun signInWithEmail(email: String, password: String) = authAction { auth.signInWithEmailAndPassword(email, password) }
    fun registerWithEmail(name: String, email: String, password: String) =
        authAction { auth.registerWithEmailAndPassword(name, email, password) }

    fun signInWithPhoneCredentials(phoneOrUsername: String, password: String) = authAction {
        auth.signInWithPhoneNumber(phoneOrUsername, password)
            .onSuccess { signInWithPhoneCredentialsRecord(phoneOrUsername.filter(Char::isDigit)) }
    }

    // Filed under the phone's alias address (SignUpWithPhoneNumberBlock), which the phone sign-in looks up.
    fun signUpWithPhone(username: String, phone: String, password: String) = authAction {
        auth.signUpWithPhoneNumber(username, phone, password)
            .onSuccess { signInWithPhoneRecord(phone.filter(Char::isDigit)) }
    }

    fun signInAsGuest(name: String) = authAction { auth.signInAsGuest(name) }

    // The code is the one the reset mail carries; checking it alone changes nothing.
    fun verifyEmailCode(email: String, code: String) = authAction { confirmPasswordReset(email, code, null) }

    // Without a code this sends the reset mail; with the code and a new password it sets the password.
    fun resetPassword(email: String, code: String, newPassword: String) = authAction {
        if (code.isBlank()) auth.sendPasswordResetEmail(email) else confirmPasswordReset(email, code, newPassword)
    }

    private suspend fun confirmPasswordReset(email: String, code: String, newPassword: String?): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL("https://identitytoolkit.googleapis.com/v1/accounts:resetPassword?key=" +
                    AuthRepository.resolveApiKey(appContext)).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val payload = JSONObject().put("oobCode", code.trim())
                if (newPassword != null) payload.put("newPassword", newPassword)
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
                val ok = connection.responseCode in 200..299
                val body = (if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                check(ok && json.optString("email").equals(email.trim(), ignoreCase = true)) {
                    "The code is not valid for this email."
                }
            }
        }

    fun signOutUser() {
        viewModelScope.launch { auth.signOut() }
    }

    // The accounts saved on the device, the last used first; switching makes one of them the session.
    val savedAccounts: StateFlow<List<UserAccountEntity>> = dao.observeAllUserAccounts()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun switchAccount(email: String) = authAction { auth.switchActiveSession(email) }

    fun updateUsername(newUsername: String) {
        viewModelScope.launch {
            _usernameUpdateMessage.value = auth.updateUsernameResult(newUsername)
                .fold({ "Username updated to ${it.realName}." }, { it.message ?: "Username not updated." })
        }
    }

    // ── Connectivity and settings ─────────────────────────────────────
    private val _isOfflineMode = MutableStateFlow(false)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    fun refreshConnectivityState() {
        val manager = appContext.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        _isOfflineMode.value = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true
    }

    fun updateNetworkPreferences(mode: String, privateSession: Boolean) {
        LivePlayerController.networkPreferences(appContext).edit()
            .putString(LivePlayerController.KEY_NETWORK_QUALITY_MODE, mode)
            .putBoolean(LivePlayerController.KEY_PRIVATE_SESSION, privateSession)
            .apply()
    }

    init {
        refreshConnectivityState()
        // Keeps the subscription on the signed-in account and resets it on sign-out.
        viewModelScope.launch {
            combine(currentUser, NeliSubscriptionManager.subscriptionState, ::pairAccountWithSubscription)
                .collect(NeliViewModelSubscriptionCollector(Ref.BooleanRef(), this@NeliViewModel))
        }
    }
}

/** Pairs a local account row with the current subscription snapshot. */
internal class NeliViewModelSubscriptionCollector(
    private val hadLoggedInUser: Ref.BooleanRef,
    private val model: NeliViewModel
) : FlowCollector<Pair<UserAccountEntity?, PremiumSubscriptionState>> {
    override suspend fun emit(value: Pair<UserAccountEntity?, PremiumSubscriptionState>) {
        val (acct, sub) = value
        if (acct != null && acct.email.isNotBlank()) {
            hadLoggedInUser.element = true
            val subLinked = sub.linkedUserEmail
            val mismatch = !subLinked.equals(acct.email, ignoreCase = true) ||
                    sub.requiresPostPaymentAuth
            if (mismatch) {
                NeliSubscriptionManager.switchActiveAccount(
                    model.appContext,
                    acct.uid,
                    acct.email,
                    acct.realName
                )
            }
        } else if (acct == null) {
            val hadSession =
                hadLoggedInUser.element ||
                sub.linkedUserEmail.isNotBlank() ||
                sub.isFreeForeverAccount
            if (hadSession) {
                hadLoggedInUser.element = false
                NeliSubscriptionManager.switchActiveAccount(model.appContext, "", "", "")
            }
        }
        NeliCastManager.syncUserAndSubscriptionInfo(
            acct?.realName ?: "",
            acct?.email ?: "",
            if (acct != null) sub.planTitle else "",
            acct != null && sub.isActiveNow(),
            sub.deviceIpAddress
        )
    }
}

internal fun pairAccountWithSubscription(
    account: UserAccountEntity?,
    state: PremiumSubscriptionState,
): Pair<UserAccountEntity?, PremiumSubscriptionState> = account to state

internal fun mergeDownloads(
    roomFiltered: List<DownloadedItemEntity>,
    downloadingEntities: Map<String, DownloadedItemEntity>,
    downloadingProgress: Map<String, Int>
): List<DownloadedItemEntity> {
    val merged = mutableMapOf<String, DownloadedItemEntity>()
    downloadingEntities.values
        .filter { it.downloadStatus != "COMPLETED" }
        .forEach { entity ->
            val pct = (downloadingProgress[entity.id] ?: entity.progressPercent).coerceIn(1, 99)
            merged[entity.id] = entity.copy(progressPercent = pct)
        }
    roomFiltered.forEach { item ->
        when {
            item.downloadStatus == "COMPLETED" && item.localFilePath.isNotBlank() -> {
                merged[item.id] = item.copy(downloadStatus = "COMPLETED", progressPercent = 100)
            }
            merged.containsKey(item.id) -> Unit
            OfflineDownloadManager.isCurrentlyDownloading(item.id) -> {
                val pct = (downloadingProgress[item.id] ?: item.progressPercent).coerceIn(1, 99)
                merged[item.id] = item.copy(progressPercent = pct)
            }
            // Not currently downloading here, so a DOWNLOADING row is stale and shown as paused
            item.downloadStatus == "PAUSED_ERROR" ||
                item.downloadStatus == "DOWNLOADING" -> {
                val pct = item.progressPercent.coerceIn(1, 99)
                merged[item.id] = item.copy(
                    progressPercent = pct,
                    downloadStatus = "PAUSED_ERROR",
                    fileSizeLabel = when {
                        item.fileSizeLabel.contains("Resume", ignoreCase = true) -> item.fileSizeLabel
                        item.fileSizeLabel.contains("Retry", ignoreCase = true) -> item.fileSizeLabel
                        else -> "Paused at $pct% • Tap Resume to continue"
                    }
                )
            }
        }
    }
    return merged.values.sortedWith(NeliViewModelDownloadsByDateDesc())
}

/** IDs queued or downloading in this session that have no finished row. */
internal fun downloadingIds(
    roomFiltered: List<DownloadedItemEntity>,
    downloadingEntities: Map<String, DownloadedItemEntity>
): Set<String> {
    val withFile =
        roomFiltered
            .filter { it.downloadStatus == "COMPLETED" || it.progressPercent >= 100 }
            .map { it.id }
            .toSet()
    return downloadingEntities.keys.filter { id ->
        id !in withFile && OfflineDownloadManager.isCurrentlyDownloading(id)
    }.toSet()
}

internal class NeliViewModelDownloadsByDateDesc : Comparator<DownloadedItemEntity> {
    override fun compare(o1: DownloadedItemEntity, o2: DownloadedItemEntity): Int {
        return compareValues(o2.downloadedAt, o1.downloadedAt)
    }
}

internal suspend fun NeliViewModel.syncCatalog() {
    MediaContentRepository.syncLocalJsonCatalogWithTmdb(appContext, false)
}

/**
 * Merges the admin-curated catalogue: the Firestore collections, the Realtime Database's catalog
 * tree and the web catalogue's first page, then one TMDB pass over the whole catalogue. A saved
 * Firebase config names the project, key and database; without one the app's own serve.
 */
internal suspend fun NeliViewModel.importCuratedCatalogue() {
    val config = firebaseConfig.value
    MediaContentRepository.syncFromCloudFirestore(
        config.projectId.ifBlank { NeliFirebaseSyncManager.PROJECT_ID },
        config.apiKey.ifBlank { AuthRepository.resolveApiKey(appContext) }
    )
    MediaContentRepository.syncFromRealtimeDatabase(config.databaseUrl.ifBlank { "${NeliFirebaseSyncManager.RTDB_URL}/catalog" }, config.apiKey)
    NeliDeepLinkManager.fetchAndroidCatalogPage().forEach { MediaContentRepository.ensureMediaInCatalog(it) }
    MediaContentRepository.syncFromFirebaseEndpoint()
}

/** Looks up the subscription for a phone number in Supabase and activates it when active. */
internal suspend fun NeliViewModel.signInWithPhoneRecord(cleanPhone: String) {
    val lookup = NeliSupabaseSyncManager.querySubscriptionByPhone(cleanPhone)
    if (lookup.isSuccess) {
        lookup.getOrNull()?.let { record ->
            if (record.isActive) {
                NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(
                    appContext,
                    record
                )
            }
        }
    }
}

/** Phone credentials sign-in: activates the Supabase subscription for the phone when active. */
internal suspend fun NeliViewModel.signInWithPhoneCredentialsRecord(cleanPhone: String) {
    val lookup = NeliSupabaseSyncManager.querySubscriptionByPhone(cleanPhone)
    if (lookup.isSuccess) {
        lookup.getOrNull()?.let { record ->
            if (record.isActive) {
                NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(
                    appContext,
                    record
                )
            }
        }
    }
}

/*
 * Fetches the subscription record for a phone number and passes it on for local activation only
 * when it is active, returning quietly otherwise.
 */
/** Looks up the subscription for a phone number and activates it locally when it is active. */
internal suspend fun syncSubscriptionByPhone(appContext: Context, cleanPhone: String) {
    val quick = NeliSupabaseSyncManager.querySubscriptionByPhone(cleanPhone)
    if (!quick.isSuccess) return
    // A successful query can still carry no record, and that case also returns without changing
    // anything.
    val record = quick.getOrNull() ?: return
    if (record.isActive) {
        NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(appContext, record)
    }
}

/*
 * Re-emits each upstream download list as the set of ids whose files finished downloading, one
 * emission per upstream list.
 */
/** Maps completed offline downloads to the set of their ids. */
class DownloadedIdsFlow(
    private val upstream: Flow<List<DownloadedItemEntity>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // A row counts only when its status is exactly COMPLETED and its path is non-blank;
        // duplicate ids collapse, and an empty list emits an empty set.
        upstream.collect { downloads ->
            collector.emit(
                downloads
                    .filter { it.downloadStatus == "COMPLETED" && it.localFilePath.isNotBlank() }
                    .map { it.id }
                    .toSet()
            )
        }
    }
}

/*
 * Converts each emitted watchlist list into an id set, one emission per upstream emission, with no
 * filtering.
 */
/** Maps persisted watchlist rows to the set of their ids. */
class WatchlistIdsFlow(
    private val upstream: Flow<List<WatchlistItemEntity>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Duplicate ids collapse to one entry, and an empty list yields an empty set.
        upstream.collect { items ->
            collector.emit(items.map { it.id }.toSet())
        }
    }
}

/*
 * Turns a nullable config flow into a non-null one, so collectors never need a null check.
 */
/** Emits the persisted Firebase config, or a default one when none is stored. */
class FirebaseConfigFlow(
    private val upstream: Flow<FirebaseConfigEntity?>
) : Flow<FirebaseConfigEntity> {
    override suspend fun collect(collector: FlowCollector<FirebaseConfigEntity>) {
        // Each null upstream value yields a freshly constructed default entity.
        upstream.collect { config ->
            collector.emit(config ?: FirebaseConfigEntity())
        }
    }
}

/*
 * Maps the stored account flow to an auth session state, emitting once for each upstream value.
 */
/** Emits Unauthenticated when no logged-in account is stored. */
class AuthSessionFlow(
    private val upstream: Flow<UserAccountEntity?>
) : Flow<AuthSessionState> {
    override suspend fun collect(collector: FlowCollector<AuthSessionState>) {
        upstream.collect { account ->
            collector.emit(
                if (account != null && account.isLoggedIn) {
                    // Both a stored account and its isLoggedIn flag are required, and the account
                    // travels inside the state.
                    AuthSessionState.Authenticated(account)
                } else {
                    // A null account and a stored but logged-out account both end here.
                    AuthSessionState.Unauthenticated
                }
            )
        }
    }
}
