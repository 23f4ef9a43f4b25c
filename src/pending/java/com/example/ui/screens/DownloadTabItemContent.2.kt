/*
 * Renders one row of a lazy list of downloaded episodes. For a given index it takes the matching
 * ParsedSeriesEpisodeDownload and pulls out its stored entity, episode title and code. It passes
 * these to DownloadItemRowCard, together with the shared progress map, the set of downloading ids
 * and the action callbacks. The list supplies the scope, index, composer and change flags on each
 * call, while the instance holds the list and callbacks. Choosing a row's options writes that item
 * into selectedOptionsDownloadItem.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.local.DownloadedItemEntity

class DownloadTabItemContent(private val items: List<ParsedSeriesEpisodeDownload>, private val downloadProgress: Map<*, *>, private val downloadingIds: Set<*>, private val onPlayDownloaded: (Any?) -> Unit, private val onPauseDownload: (Any?) -> Unit, private val onRetryDownload: (Any?) -> Unit, private val onCancelDownload: (Any?) -> Unit, private val onDeleteDownload: (Any?) -> Unit, private val selectedOptionsDownloadItem: MutableState<Any?>) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Work out which of the scope and index arguments changed, and skip when neither did.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A skip needs dirty masked by 0x93 to equal 146. That means both "unchanged" bits (2 for
        // scope, 16 for index) are set, plus bit 0x80 from the caller's flags. With changed = 0
        // and nothing changed, dirty becomes 2 or 16 = 18, so the body still runs.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must lie within items, or this throws before any group is opened.
        val download = items[index]
        composer.startReplaceGroup(1925318402)
        sourceInformation(composer, "C*2929@131161L36,2918@130530L689:NeliTabsContent.kt#2thlc2")
        val item: DownloadedItemEntity = download.item
        val episodeTitle = download.episodeTitle
        val episodeCode = download.episodeCode
        sourceInformationMarkerStart(composer, -76420748, "CC(remember):NeliTabsContent.kt#9igjgp")
        // The options callback is created once and then reused across recompositions.
        var remembered = composer.rememberedValue()
        if (remembered === Composer.Empty) {
            // Because this lambda is stored on first composition, it keeps writing to the state
            // holder captured at that time.
            remembered = { selected: Any? -> selectedOptionsDownloadItem.value = selected }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onSelectOptions = remembered as (Any?) -> Unit
        sourceInformationMarkerEnd(composer)
        DownloadItemRowCard(item, episodeTitle, episodeCode, downloadProgress, downloadingIds, onPlayDownloaded, onPauseDownload, onRetryDownload, onCancelDownload, onDeleteDownload, onSelectOptions, composer, 0, 6)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
