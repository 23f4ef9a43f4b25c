/*
 * Turns a list position into a key by applying the key function to the tab at that position.
 */
package com.example.ui.screens

internal class NeliplayLibraryItemKey(
    private val key: Function1<LibrarySectionTab, Any>,
    private val items: List<LibrarySectionTab>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
