/*
 * A click handler that hands its stored quality option to onSelectQuality each time it runs.
 */
package com.example.ui.screens

import com.example.model.DownloadQualityOption

internal class SeriesDownloadQualityClick(
    private val onSelectQuality: (DownloadQualityOption) -> Unit,
    private val q: DownloadQualityOption
) : () -> Unit {
    override fun invoke() {
        onSelectQuality(q)
    }
}
