/*
 * Renders the body under the home screen's bottom tabs. One composable takes many State and
 * MutableState holders, shows either the search view or one of five tab screens, and hands each
 * screen plain values plus callbacks. Values are pulled out of the holders through small helper
 * functions and passed positionally. Each callback is wrapped in remember, keyed on the objects it
 * captures, so child screens get the same lambda instance across recompositions until one of those
 * inputs changes. Most callbacks hand their work to a helper that receives the NeliViewModel
 * parameter named selectedTabIndex, or playMediaItem and playChannel.
 */
package com.example.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.data.AuthenticationRepository
import com.example.data.ContinueWatchingEntry
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.FirebaseConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.local.WatchlistItemEntity
import com.example.model.DownloadQualityOption
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab

// Builds the main content of the home screen inside a box, choosing a tab body by state and
// wiring the callbacks for each tab.
@Composable
fun HomeScreenContent(show: MutableState<String>, searchText: MutableState<String>, scope: MutableState<Boolean>, playMediaItem: (MediaContent) -> Unit, playChannel: (LiveChannel) -> Unit, continueWatching: Context, ctx: State<List<DownloadedItemEntity>>, selectedTabIndex: NeliViewModel, resolveAndPlayChannel: Boolean, contentHorizontalPadding: String, libraryTab: MutableState<LibrarySectionTab>, previewUiState: MutableState<String>, resolvingPlaybackState: Boolean, carimbando: Boolean, previewOption: MutableState<Boolean>, startQualityDownload: (DownloadedItemEntity) -> Unit, startDownload: ManagedActivityResultLauncher<String, Boolean>, fabVisible: State<Boolean>, filteredMovies: State<List<MediaContent>>, searchSeries: State<List<EpisodeItem>>, filteredChannels: State<List<LiveChannel>>, libSubTab: State<BottomNavTab>, recentSearches: State<Set<String>>, isConnected: State<Boolean>, currentPlayId: State<String>, isPlaying: State<Boolean>, favoriteIds: State<Set<String>>, libAutoProgress: State<Boolean>, libReverse: State<Boolean>, libFilterType: State<Long>, libSourceSelectedId: State<String>, downloadProgress: State<Map<String, Int>>, libRecentIds: State<Set<String>>, seriesEpisodeHandoffIds: State<Set<String>>, selectedTitle: State<List<WatchlistItemEntity>>, accountEmail: State<String>, activeDownload: MutableState<MediaContent?>, downloadQuality: MutableState<DownloadQualityOption?>, user: State<UserAccountEntity?>, userId: State<String>, isRegistrationOpen: State<Boolean>, firebaseConfig: State<FirebaseConfigEntity?>, userIp: State<String>) {
    // The box fills all available width and height and places its children at the top start
    // corner; everything below is emitted as a child of it, so the library screen and its download
    // dialog are stacked inside this same box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // When the helper given scope returns true, the search view replaces the tab body entirely
        // and libSubTab is not consulted; otherwise the else branch picks one screen by tab.
        if (homeScreenLambda33(scope)) {
            // s and function1 form a value and change-callback pair built from show;
            // lambda264lambda26322lambda20 and remember1 form the same kind of pair for
            // searchText.
            val s = homeScreenLambda20(show)
            // The key is the show holder itself, so the lambda survives recompositions caused by
            // edits that keep the same holder object.
            val function1 = remember(show) { { value: String -> homeScreenLambda264Lambda263Lambda155Lambda154(show, value) }
             }
            val lambda264lambda26322lambda20 = homeScreenLambda29(searchText)
            val remember1 = remember(searchText) { { value: String -> homeScreenLambda264Lambda263Lambda157Lambda156(searchText, value) }
             }
            // The three result lists are read once here and passed as plain values; the same
            // movie, series and channel helpers are called again inside the tab branches below.
            val filteredMovies1 = homeScreenLambda47(filteredMovies)
            val searchSeries1 = homeScreenLambda48(searchSeries)
            val filteredChannels1 = homeScreenLambda46(filteredChannels)
            // Besides the chosen item, this callback hands scope, the flag tested above, to its
            // helper; both scope and playMediaItem are keys, so replacing either object rebuilds
            // the lambda.
            val remember3 = remember(scope, playMediaItem) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda159Lambda158(playMediaItem, scope, value) }
             }
            val remember4 = remember(playChannel) { { value: LiveChannel -> homeScreenLambda264Lambda263Lambda161Lambda160(playChannel, value) }
             }
            SearchTabContent(
                s,
                function1,
                lambda264lambda26322lambda20,
                remember1,
                filteredMovies1,
                searchSeries1,
                filteredChannels1,
                remember3,
                remember4,
            )
        } else {
            // Built outside the when so one instance is shared by the home, library and account
            // screens; remember calls inside a branch are dropped when another tab is selected and
            // rebuilt on return, but this one stays while any tab in the else branch is shown.
            val remember5 = remember(continueWatching, ctx, playChannel, playMediaItem) { { value: ContinueWatchingEntry -> homeScreenLambda264Lambda263Lambda166Lambda165(continueWatching, playChannel, playMediaItem, ctx, value) }
             }
            // Exactly one screen is composed per pass, chosen by the value derived from libSubTab;
            // switching tabs removes the previous screen and its remembered callbacks from
            // composition.
            when (homeScreenLambda16(libSubTab)) {
                BottomNavTab.HOME -> {
                    val plusMovies = homeScreenLambda47(filteredMovies)
                    val currentLiveChannelId = homeScreenLambda59(recentSearches)
                    val watchlistAddFlow = homeScreenLambda51(isConnected)
                    // The list state object comes from the view model rather than from remember,
                    // so it is not lost when this branch leaves composition on a tab switch.
                    val stateFlow = selectedTabIndex.homeMoviesListState
                    // Parameterless callbacks such as this one call a helper with only the
                    // captured objects; their keys list exactly those objects, so a new view model
                    // object rebuilds every callback that uses it.
                    val remember6 = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda168Lambda167(selectedTabIndex) }
                     }
                    val remember7 = remember(playMediaItem) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda170Lambda169(playMediaItem, value) }
                     }
                    // remember8 needs the Context parameter continueWatching, playChannel and the
                    // downloads holder ctx in addition to the item, and all three are keys.
                    val remember8 = remember(continueWatching, ctx, playChannel) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda172Lambda171(continueWatching, playChannel, ctx, value) }
                     }
                    val remember9 = remember(selectedTabIndex) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda174Lambda173(selectedTabIndex, value) }
                     }
                    val openSeriesOptions = remember(scope, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda176Lambda175(selectedTabIndex, scope) }
                     }
                    val remember11 = remember(scope, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda178Lambda177(selectedTabIndex, scope) }
                     }
                    val seriesEpisodeHint = remember(libraryTab, scope, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda180Lambda179(selectedTabIndex, libraryTab, scope) }
                     }
                    // The trailer callback receives a String and passes it along with scope and
                    // previewUiState, the same preview holder that the discovery callback
                    // remember19 captures.
                    val handleHomeHeroTrailer = remember(scope, previewUiState) { { value: String -> homeScreenLambda264Lambda263Lambda182Lambda181(scope, previewUiState, value) }
                     }
                    // Arguments are positional, so their order must match the parameter list of
                    // NeliplayMovieHomeTab; resolveAndPlayChannel and contentHorizontalPadding are
                    // passed straight through from this function's parameters.
                    NeliplayMovieHomeTab(
                        plusMovies,
                        currentLiveChannelId,
                        watchlistAddFlow,
                        resolveAndPlayChannel,
                        contentHorizontalPadding,
                        remember6,
                        remember7,
                        remember8,
                        remember9,
                        remember5,
                        openSeriesOptions,
                        remember11,
                        seriesEpisodeHint,
                        handleHomeHeroTrailer,
                        stateFlow,
                    )
                }
                BottomNavTab.LIVE_TV -> {
                    // Values read in the home branch are not in scope here, so the live tab
                    // repeats its own reads of channels and movies and adds the current play id.
                    val filteredChannels2 = homeScreenLambda46(filteredChannels)
                    val plusMovies2 = homeScreenLambda47(filteredMovies)
                    val mainPlane = homeScreenLambda22(currentPlayId)
                    val channelsLoadState = selectedTabIndex.homeLiveTvListState
                    // fabVisible feeds isChannelLoading2 here and watchlistAddFlow3 in the library
                    // branch through the same helper, so both screens receive the same flag.
                    val isChannelLoading2 = homeScreenLambda15(fabVisible)
                    val supportDiagnostics2 = homeScreenLambda50(isPlaying)
                    val supportAdButtonVisible2 = homeScreenLambda69(favoriteIds)
                    val supportSpeedCheckError2 = homeScreenLambda70(libAutoProgress)
                    // remember12 captures only previewOption, the Boolean holder, so it is not
                    // rebuilt when the view model object changes.
                    val remember12 = remember(previewOption) { { homeScreenLambda264Lambda263Lambda184Lambda183(previewOption) }
                     }
                    val remember13 = remember(scope, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda186Lambda185(selectedTabIndex, scope) }
                     }
                    val preparePushAd = remember(scope, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda188Lambda187(selectedTabIndex, scope) }
                     }
                    val onSupportAdError3 = remember(selectedTabIndex) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda190Lambda189(selectedTabIndex, value) }
                     }
                    val showAdMobInterstitialAd = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda192Lambda191(selectedTabIndex) }
                     }
                    val onSupportDiagnostics = remember(libraryTab, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda194Lambda193(selectedTabIndex, libraryTab) }
                     }
                    val openInAppBrowser = remember(selectedTabIndex) { { value: String -> homeScreenLambda264Lambda263Lambda196Lambda195(selectedTabIndex, value) }
                     }
                    val resolveAndPlayChannel2 = remember(playChannel) { { value: LiveChannel -> homeScreenLambda264Lambda263Lambda198Lambda197(playChannel, value) }
                     }
                    // The caller's flags resolveAndPlayChannel, resolvingPlaybackState and
                    // carimbando go in unchanged beside the values read above, so their positions
                    // must line up with LiveTvHomeTab's parameters.
                    LiveTvHomeTab(
                        filteredChannels2,
                        plusMovies2,
                        mainPlane,
                        channelsLoadState,
                        isChannelLoading2,
                        supportDiagnostics2,
                        resolveAndPlayChannel,
                        resolvingPlaybackState,
                        supportAdButtonVisible2,
                        supportSpeedCheckError2,
                        carimbando,
                        remember12,
                        remember13,
                        preparePushAd,
                        onSupportAdError3,
                        showAdMobInterstitialAd,
                        onSupportDiagnostics,
                        openInAppBrowser,
                        resolveAndPlayChannel2,
                        contentHorizontalPadding,
                        homeScreenLambda67(libReverse),
                    )
                }
                // The discovery branch takes two list states from the view model, one for explore
                // and one for search, alongside values read from libFilterType and
                // libSourceSelectedId.
                BottomNavTab.DISCOVERY -> {
                    val plusMovies3 = homeScreenLambda47(filteredMovies)
                    val filteredChannels3 = homeScreenLambda46(filteredChannels)
                    val seekbarContainer = homeScreenLambda49(libFilterType)
                    val watchlistAddFlow2 = homeScreenLambda51(isConnected)
                    val tabUiState = selectedTabIndex.discoveryExploreListState
                    val searchResults = selectedTabIndex.discoverySearchListState
                    val selectedCategory2 = homeScreenLambda13(libSourceSelectedId)
                    // remember14 takes a String while loadDiscoveryReels and refreshDiscoveryFeed
                    // take nothing; all three capture only the view model, so it is their only
                    // key.
                    val remember14 = remember(selectedTabIndex) { { value: String -> homeScreenLambda264Lambda263Lambda200Lambda199(selectedTabIndex, value) }
                     }
                    val loadDiscoveryReels = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda202Lambda201(selectedTabIndex) }
                     }
                    val refreshDiscoveryFeed = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda204Lambda203(selectedTabIndex) }
                     }
                    val remember17 = remember(playMediaItem) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda206Lambda205(playMediaItem, value) }
                     }
                    val remember18 = remember(playChannel) { { value: LiveChannel -> homeScreenLambda264Lambda263Lambda208Lambda207(playChannel, value) }
                     }
                    val remember19 = remember(previewUiState) { { value: String -> homeScreenLambda264Lambda263Lambda210Lambda209(previewUiState, value) }
                     }
                    NeliplayInstagramDiscoveryScreen(plusMovies3, filteredChannels3, seekbarContainer, watchlistAddFlow2, resolveAndPlayChannel, tabUiState, searchResults, selectedCategory2, remember14, loadDiscoveryReels, refreshDiscoveryFeed, remember17, remember18, remember19)
                }
                BottomNavTab.LIBRARY -> {
                    // libraryTabState and remember20 are the current section and the setter for
                    // the libraryTab holder, which seriesEpisodeHint and loginAccount also
                    // capture, so all of them receive one section holder.
                    val libraryTabState = homeScreenLambda41(libraryTab)
                    val remember20 = remember(libraryTab) { { value: LibrarySectionTab -> homeScreenLambda264Lambda263Lambda212Lambda211(libraryTab, value) }
                     }
                    // ctx holds the list of downloaded items; it is read here for the library
                    // screen and again in the account branch for the completed count.
                    val downloadedItems = homeScreenLambda53(ctx)
                    val downloadProgress1 = homeScreenLambda54(downloadProgress)
                    val libRecentIds1 = homeScreenLambda55(libRecentIds)
                    val seriesEpisodeHandoffIds1 = homeScreenLambda56(seriesEpisodeHandoffIds)
                    val selectedTitle1 = homeScreenLambda58(selectedTitle)
                    val plusMovies4 = homeScreenLambda47(filteredMovies)
                    val watchlistAddFlow3 = homeScreenLambda15(fabVisible)
                    val accountEmail1 = homeScreenLambda57(accountEmail)
                    val importWatchlistFromDevice = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda214Lambda213(selectedTabIndex) }
                     }
                    // remember without keys keeps the first lambda for as long as this branch
                    // stays composed; it passes the item together with activeDownload, the holder
                    // whose value decides below whether the quality dialog appears.
                    val remember22 = remember { { value: MediaContent -> homeScreenLambda264Lambda263Lambda216Lambda215(activeDownload, value) }
                     }
                    val remember23 = remember(selectedTabIndex) { { value: String -> homeScreenLambda264Lambda263Lambda218Lambda217(selectedTabIndex, value) }
                     }
                    val pauseSeriesDownload = remember(selectedTabIndex) { { value: DownloadedItemEntity -> homeScreenLambda264Lambda263Lambda220Lambda219(selectedTabIndex, value) }
                     }
                    val deleteSeriesDownload = remember(selectedTabIndex) { { value: String -> homeScreenLambda264Lambda263Lambda222Lambda221(selectedTabIndex, value) }
                     }
                    // Both download callbacks capture the Context parameter continueWatching and
                    // startQualityDownload; startDownloadWithHls also captures the downloads
                    // holder ctx, and every captured object is a key.
                    val playOfflineStream = remember(continueWatching, startQualityDownload) { { value: DownloadedItemEntity -> homeScreenLambda264Lambda263Lambda224Lambda223(continueWatching, startQualityDownload, value) }
                     }
                    val startDownloadWithHls = remember(continueWatching, ctx, startQualityDownload) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda226Lambda225(continueWatching, startQualityDownload, ctx, value) }
                     }
                    val onSeasonEpisodesPlay2 = remember(selectedTabIndex) { { value: String -> homeScreenLambda264Lambda263Lambda228Lambda227(selectedTabIndex, value) }
                     }
                    val recentSearchTerms = remember(playChannel, selectedTabIndex) { { value: WatchlistItemEntity -> homeScreenLambda264Lambda263Lambda230Lambda229(playChannel, selectedTabIndex, value) }
                     }
                    val clearEmbeddedPlaybackFailure = remember(selectedTabIndex) { { value: WatchlistItemEntity -> homeScreenLambda264Lambda263Lambda232Lambda231(selectedTabIndex, value) }
                     }
                    val setShowChannelList2 = remember(playMediaItem) { { value: MediaContent -> homeScreenLambda264Lambda263Lambda234Lambda233(playMediaItem, value) }
                     }
                    val onSearchTextChange2 = remember(scope, selectedTabIndex) { { homeScreenLambda264Lambda263Lambda236Lambda235(selectedTabIndex, scope) }
                     }
                    // backupLauncher captures the BoxScope receiver through this@Box along with
                    // the activity result launcher startDownload; only the launcher is a key.
                    val backupLauncher = remember(startDownload) { { homeScreenLambda264Lambda263Lambda239Lambda238(this@Box, startDownload) }
                     }
                    // The final argument is the view model's downloads list state, passed directly
                    // like the other view model list states so it is kept across tab switches.
                    NeliplayLibraryScreen(
                        libraryTabState,
                        remember20,
                        downloadedItems,
                        downloadProgress1,
                        libRecentIds1,
                        seriesEpisodeHandoffIds1,
                        selectedTitle1,
                        plusMovies4,
                        watchlistAddFlow3,
                        resolveAndPlayChannel,
                        accountEmail1,
                        importWatchlistFromDevice,
                        remember22,
                        remember23,
                        pauseSeriesDownload,
                        deleteSeriesDownload,
                        playOfflineStream,
                        startDownloadWithHls,
                        onSeasonEpisodesPlay2,
                        remember5,
                        recentSearchTerms,
                        clearEmbeddedPlaybackFailure,
                        setShowChannelList2,
                        onSearchTextChange2,
                        backupLauncher,
                        selectedTabIndex.libraryDownloadsListState
                    )
                    // The dialog is composed only while the value read from activeDownload is
                    // non-null; null means no dialog and none of the dialog callbacks are built.
                    val activeDownload1 = homeScreenLambda89(activeDownload)
                    if (activeDownload1 != null) {
                        // Because activeDownload1 is a local val, the null check smart-casts it,
                        // and title and remember27 both use this one item read in this pass.
                        val title = activeDownload1.title
                        val previewOption2 = homeScreenLambda92(downloadQuality)
                        // remember26 and remember28 have no keys; they capture the downloadQuality
                        // and activeDownload holders, the same holders previewOption2 and
                        // activeDownload1 were read from.
                        val remember26 = remember { { value: DownloadQualityOption -> homeScreenLambda264Lambda263Lambda241Lambda240(downloadQuality, value) }
                         }
                        // activeDownload1 is a key, so a different item rebuilds the confirm
                        // callback with that item; the callback also receives the activeDownload
                        // holder, fabVisible, resolveAndPlayChannel and the view model.
                        val remember27 = remember(continueWatching, fabVisible, resolveAndPlayChannel, selectedTabIndex, activeDownload1) { { value: DownloadQualityOption -> homeScreenLambda264Lambda263Lambda244Lambda243(continueWatching, resolveAndPlayChannel, selectedTabIndex, activeDownload1, activeDownload, fabVisible, value) }
                         }
                        val remember28 = remember { { homeScreenLambda264Lambda263Lambda246Lambda245(activeDownload) }
                         }
                        // The second argument is fixed to false here, while the title and the
                        // value read from downloadQuality come from the reads above.
                        DownloadQualityDialog(
                            title,
                            false,
                            previewOption2,
                            remember26,
                            remember27,
                            remember28,
                        )
                    }
                }
                BottomNavTab.ACCOUNT -> {
                    // findActivity runs once per Context object and its result is cached, so
                    // recompositions of the account tab reuse it; linkFacebookAccount is keyed on
                    // that result.
                    val activity2 = remember(continueWatching) { AuthenticationRepository.findActivity(continueWatching)
                     }
                    val user1 = homeScreenLambda61(user)
                    val userId1 = homeScreenLambda62(userId)
                    val isRegistrationOpen1 = homeScreenLambda64(isRegistrationOpen)
                    val firebaseConfig1 = homeScreenLambda60(firebaseConfig)
                    val selectedTitle2 = homeScreenLambda58(selectedTitle)
                    // For example, entries with statuses COMPLETED, DOWNLOADING and COMPLETED give
                    // a count of 2; the string match is exact, so a differently cased status is
                    // not counted, and an empty list gives 0.
                    val enumEntries = homeScreenLambda53(ctx)
                    // Only finished downloads are counted
                    val downloadedCount = enumEntries.count { it.downloadStatus == "COMPLETED" }
                    val userIp1 = homeScreenLambda63(userIp)
                    // linkFacebookAccount receives the view model, the found activity and the
                    // Context together, and a change in any of the three builds a new lambda.
                    val linkFacebookAccount = remember(selectedTabIndex, activity2, continueWatching) { { homeScreenLambda264Lambda263Lambda250Lambda249(selectedTabIndex, activity2, continueWatching) }
                     }
                    val logoutAccount = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda252Lambda251(selectedTabIndex) }
                     }
                    val loadUserWatchlistSuccess = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda254Lambda253(selectedTabIndex) }
                     }
                    // registerAccount is the only two-argument callback here; it forwards the
                    // String and the Boolean with the view model.
                    val registerAccount = remember(selectedTabIndex) { { s: String, enabled: Boolean -> homeScreenLambda264Lambda263Lambda256Lambda255(selectedTabIndex, s, enabled) }
                     }
                    // loginAccount receives a LibrarySectionTab value plus the libraryTab holder
                    // and scope, so the section holder and the search flag used elsewhere in this
                    // function reach its helper.
                    val loginAccount = remember(libraryTab, scope, selectedTabIndex) { { value: LibrarySectionTab -> homeScreenLambda264Lambda263Lambda258Lambda257(selectedTabIndex, libraryTab, scope, value) }
                     }
                    val updateAccountPrefs = remember(selectedTabIndex) { { value: String -> homeScreenLambda264Lambda263Lambda260Lambda259(selectedTabIndex, value) }
                     }
                    val refreshLiveChannelsList1 = remember(selectedTabIndex) { { homeScreenLambda264Lambda263Lambda262Lambda261(selectedTabIndex) }
                     }
                    // remember5 reappears here as the ContinueWatchingEntry callback, and
                    // downloadedCount is the only value computed in this function rather than read
                    // through a helper.
                    NeliplayMovieAccountScreen(
                        user1,
                        userId1,
                        isRegistrationOpen1,
                        firebaseConfig1,
                        selectedTitle2,
                        downloadedCount,
                        resolvingPlaybackState,
                        resolveAndPlayChannel,
                        userIp1,
                        linkFacebookAccount,
                        logoutAccount,
                        loadUserWatchlistSuccess,
                        registerAccount,
                        remember5,
                        loginAccount,
                        updateAccountPrefs,
                        refreshLiveChannelsList1,
                    )
                }
            }
        }
    }
}
