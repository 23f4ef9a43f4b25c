/*
 * Fetches the list element at an index and returns the wrapped function's result for that element.
 */
package com.example.ui.components

// Maps a grid index to the key of the item at that index.
class ScanToCastAzamGridItemKey(
    private val azamChannelId: (Any?) -> Any?,
    private val neliRedirectUrl: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(neliPendingCastSessionId: Int): Any? {
        // An index outside the list throws IndexOutOfBoundsException.
        val neliFeaturedTitle = neliRedirectUrl[neliPendingCastSessionId]
        return azamChannelId(neliFeaturedTitle)
    }
}
