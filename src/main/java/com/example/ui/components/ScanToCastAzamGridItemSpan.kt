/*
 * Turns an element-based span function into an index-based one: the index picks a list element,
 * which goes with the unchanged scope to the wrapped function.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
class ScanToCastAzamGridItemSpan(
    private val azamChannelId: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val neliRedirectUrl: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        neliPendingCastSessionId: Int,
    ): GridItemSpan {
        // Out-of-range indexes throw IndexOutOfBoundsException.
        val neliFeaturedTitle = neliRedirectUrl[neliPendingCastSessionId]
        return azamChannelId(scope, neliFeaturedTitle)
    }
}
