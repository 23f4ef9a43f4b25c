/*
 * A no-argument click action that passes the stored series to onMediaSelected each time it runs.
 */
package com.example.ui.screens

import com.example.model.MediaContent

private class SeriesSelectAction(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val series: MediaContent,
) : Function0<Unit> {
    override fun invoke() {
        onMediaSelected(series)
    }
}
