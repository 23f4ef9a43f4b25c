/*
 * Defines every command the assistant layer can express as one closed type hierarchy, covering TV
 * playback, phone and notification helpers, downloads, device settings and app navigation. Each
 * variant carries exactly the arguments needed to run it. Payload-free commands are singletons,
 * while parameterised ones are data classes compared by value.
 */
package com.example.ai

import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.NetworkQualityMode
import com.example.ui.components.BottomNavTab

/**
 * Being sealed, all implementations must be declared in this module and package, so a `when` over
 * an action can be exhaustive without an else branch.
 */
sealed interface NeliAiAction {
    /**
     * A data object is a single shared instance with a readable toString and structural equality,
     * so it can be compared directly with ==.
     */
    data object None : NeliAiAction
    data class PlayChannel(val channel: LiveChannel) : NeliAiAction
    data object SwitchNextChannel : NeliAiAction
    data object SwitchPreviousChannel : NeliAiAction
    data object TogglePlayPause : NeliAiAction
    data object WakeGreeting : NeliAiAction
    data class AdjustVolume(val direction: NeliAiVolumeDirection) : NeliAiAction
    data class AdjustBrightness(val direction: NeliAiBrightnessDirection) : NeliAiAction
    data class FilterLiveCategory(val category: String) : NeliAiAction
    data class SetQuality(val mode: NetworkQualityMode) : NeliAiAction
    data class NavigateTab(val tab: BottomNavTab) : NeliAiAction
    data class SetDarkMode(val enabled: Boolean) : NeliAiAction
    data class LockedChannelNeedsPayment(val channel: LiveChannel) : NeliAiAction
    
    // Phone & Notifications Assistant Actions
    data object FindMyPhone : NeliAiAction
    data object WakeDeviceScreen : NeliAiAction
    data object LockDeviceScreen : NeliAiAction
    /**
     * Neither field is range-checked here, so any Int passes through; SetAlarm(7, 30) keeps the
     * default label.
     */
    data class SetAlarm(val hour24: Int, val minute: Int, val label: String = "Neli AI Alarm") : NeliAiAction
    /**
     * The duration is in seconds, so a five-minute timer is SetTimer(300).
     */
    data class SetTimer(val durationSeconds: Int, val label: String = "Neli AI Timer") : NeliAiAction
    data class ShowOrDismissAlarms(val deleteAll: Boolean = false) : NeliAiAction
    data class ToggleDoNotDisturb(val enabled: Boolean) : NeliAiAction
    /**
     * Both flags default to false, so PlaceCall("x") requests neither speaker nor video.
     */
    data class PlaceCall(val contactOrNumber: String, val onSpeaker: Boolean = false, val videoCall: Boolean = false) : NeliAiAction
    data class OpenVoiceDictation(val initialPrompt: String = "") : NeliAiAction
    data class OpenMessagingOrMailApp(val targetType: String) : NeliAiAction
    data class SendMessage(val recipient: String, val body: String) : NeliAiAction
    data class FindPlacesNearby(val query: String) : NeliAiAction
    /**
     * When no mode is given, the string "d" is stored unchanged.
     */
    data class OpenMapsDirections(val destination: String, val mode: String = "d") : NeliAiAction
    
    // App control actions
    data class DownloadSpecificMovies(val movies: List<com.example.model.MediaContent>) : NeliAiAction
    /**
     * requestedCount is stored separately from movies.size, so the two can differ.
     */
    data class DownloadRandomMovies(val requestedCount: Int, val movies: List<com.example.model.MediaContent>, val genreFilter: String? = null, val swahiliOnly: Boolean = false) : NeliAiAction
    data class PlayMoviesInSequence(val movies: List<com.example.model.MediaContent>) : NeliAiAction
    data object DeleteAllDownloads : NeliAiAction
    /**
     * The ids and titles are parallel lists, and nothing here keeps their lengths equal.
     */
    data class DeleteSpecificDownloads(val downloadIds: List<String>, val titles: List<String>) : NeliAiAction
    data class ShowMovieInfo(val media: com.example.model.MediaContent) : NeliAiAction
    data class SuggestMovies(val movies: List<com.example.model.MediaContent>) : NeliAiAction
    data class SetVolumePercent(val percent: Int) : NeliAiAction
    data class SetBrightnessPercent(val percent: Int) : NeliAiAction
    data class ToggleFlashlight(val enabled: Boolean) : NeliAiAction
    data class PlayMusicOrMedia(val query: String) : NeliAiAction
    data class LaunchVisualIntelligence(val prompt: String = "") : NeliAiAction
    
    // Composite and standalone actions
    data class OpenSystemSetting(val settingType: NeliSystemSettingType) : NeliAiAction
    data class LaunchInstalledApp(val appQuery: String) : NeliAiAction
    data class OpenSearch(val query: String) : NeliAiAction
    data class WebSearch(val query: String) : NeliAiAction
    data class OpenMedia(val media: MediaContent, val autoPlay: Boolean) : NeliAiAction
    data object ClosePlayer : NeliAiAction
    /**
     * The list may itself contain CompositeActions, so nesting is possible, and equality depends
     * on both the elements and their order.
     */
    data class CompositeActions(val actions: List<NeliAiAction>) : NeliAiAction
    data object OpenNeliTvApp : NeliAiAction
}
