/*
 * Composable lambda object that captures the series download dialog's option, callbacks, quality
 * list, state, id sets, label, index and enabled flag, and on invocation forwards them unchanged
 * to `SeriesDownloadSelectionDialog$lambda$332`.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.example.model.DownloadQualityOption

class MediaDetailScreenLambda38(
    private val option: DownloadQualityOption,
    private val onSelect: (DownloadQualityOption) -> Unit,
    private val qualities: List<DownloadQualityOption>,
    private val state: MutableState<*>,
    private val selectedIds: Set<String>,
    private val onDismiss: () -> Unit,
    private val label: String,
    private val index: Int,
    private val enabled: Boolean,
    private val completedIds: Set<String>,
    private val content: (Composer, Int) -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The captured values go first, in constructor order, followed by the Composer and the
        // changed bitmask it was invoked with.
        `SeriesDownloadSelectionDialog$lambda$332`(option, onSelect, qualities, state, selectedIds, onDismiss, label, index, enabled, completedIds, content, composer, changed)
    }

}
