/*
 * Turns a list position into a content type by applying the selector to the tab at that position.
 */
package com.example.ui.screens

internal class NeliplayLibraryItemContentType(
    private val contentType: Function1<LibrarySectionTab, Any?>,
    private val items: List<LibrarySectionTab>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
