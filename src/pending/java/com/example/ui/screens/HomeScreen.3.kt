/*
 * Turns home-screen UI events into updates of caller-owned Compose state (search visibility,
 * query, library section, selected item, popup flags) and tab changes on the shared NeliViewModel.
 * Each handler first changes the local state through the set and is helpers on the state holders,
 * then, where it navigates, calls selectTab last. Nearly every path closes search so a tab change
 * never leaves the search field open.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.OfflineDownloadManager
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab

private fun onClearAuthError(model: NeliViewModel) {
    model.clearAuthError()
}

private fun onNetworkPreferenceChanged(model: NeliViewModel, mode: String, privateSession: Boolean) {
    model.updateNetworkPreferences(mode, privateSession)
}

private fun onLibrarySectionSelected(
    model: NeliViewModel,
    selectedSection: MutableState<LibrarySectionTab>,
    searchOpen: MutableState<Boolean>,
    section: LibrarySectionTab
) {
    // The library section is set before selectTab, so the library tab opens on the requested
    // section rather than the one last shown.
    selectedSection.setLibrarySection(section)
    searchOpen.setSearchVisible(false)
    model.selectTab(BottomNavTab.LIBRARY)
}

private fun onUsernameChanged(model: NeliViewModel, nextUsername: String) {
    model.updateUsername(nextUsername)
}

private fun onUsernameMessageCleared(model: NeliViewModel) {
    model.clearUsernameUpdateMessage()
}

private fun onBottomTabSelected(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    selectedItem: MutableState<String?>,
    tab: BottomNavTab
) {
    searchOpen.setSearchVisible(false)
    // Unlike onTabSelectedFromNav, this path also resets the selected item to null, so no item
    // stays selected across a bottom-bar tab change.
    selectedItem.setSelectedItem(null)
    model.selectTab(tab)
}

private fun onSearchQueryChanged(searchQuery: MutableState<String>, value: String) {
    searchQuery.setQuery(value)
}

// Switches between discovery and home; leaving discovery also clears the search query.
private fun onDiscoveryToggled(
    model: NeliViewModel,
    activeTab: State<BottomNavTab>,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    if (activeTab.currentTab() == BottomNavTab.DISCOVERY) {
        searchOpen.setSearchVisible(false)
        searchQuery.setQuery("")
        model.selectTab(BottomNavTab.HOME)
    } else {
        // Entering discovery keeps the current query, so text typed beforehand is still there when
        // discovery opens.
        searchOpen.setSearchVisible(false)
        model.selectTab(BottomNavTab.DISCOVERY)
    }
}

private fun onSearchTextEntered(
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    value: String
) {
    searchQuery.setQuery(value)
    // Typing reveals the search field when it is hidden; if it is already visible, its state is
    // left untouched.
    if (!searchOpen.isSearchVisible()) searchOpen.setSearchVisible(true)
}

private fun onSearchToggled(searchOpen: MutableState<Boolean>, searchQuery: MutableState<String>) {
    // Closing search also empties the query, so the next time it opens it starts blank.
    if (searchOpen.isSearchVisible()) {
        searchOpen.setSearchVisible(false)
        searchQuery.setQuery("")
    } else {
        searchOpen.setSearchVisible(true)
    }
}

private fun onDownloadsOpened(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    selectedSection: MutableState<LibrarySectionTab>
) {
    searchOpen.setSearchVisible(false)
    selectedSection.setLibrarySection(LibrarySectionTab.DOWNLOADS)
    model.selectTab(BottomNavTab.LIBRARY)
}

private fun onHomeReturned(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    searchOpen.setSearchVisible(false)
    searchQuery.setQuery("")
    model.selectTab(BottomNavTab.HOME)
}

private fun onSyncPromptRequested(
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showSyncPrompt: MutableState<Boolean>
) {
    // Search is closed and cleared before the sync prompt is shown, so the prompt never appears
    // alongside an open search.
    searchOpen.setSearchVisible(false)
    searchQuery.setQuery("")
    showSyncPrompt.setSyncPromptVisible(true)
}

private fun onPopupShown(showPopup: MutableState<Boolean>) {
    showPopup.setPopupVisible(true)
}

private fun onTabSelectedFromNav(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    tab: BottomNavTab
) {
    searchOpen.setSearchVisible(false)
    model.selectTab(tab)
}

private fun onDownloadCompletePopupDismissed(
    model: NeliViewModel,
    selectedSection: MutableState<LibrarySectionTab>
) {
    // The completed-download popup is dismissed first, then the user is sent to the library's
    // downloads section.
    OfflineDownloadManager.dismissCompletedPopup()
    selectedSection.setLibrarySection(LibrarySectionTab.DOWNLOADS)
    model.selectTab(BottomNavTab.LIBRARY)
}
