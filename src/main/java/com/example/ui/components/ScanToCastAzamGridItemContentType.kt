/*
 * Resolves an index to its list element and returns whatever content type the wrapped function
 * gives for that element.
 */
package com.example.ui.components

// Maps a grid index to the content type of the item at that index.
class ScanToCastAzamGridItemContentType(
    private val azamChannelId: (Any?) -> Any?,
    private val neliRedirectUrl: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(neliPendingCastSessionId: Int): Any? {
        val neliFeaturedTitle = neliRedirectUrl[neliPendingCastSessionId]
        return azamChannelId(neliFeaturedTitle)
    }
}
