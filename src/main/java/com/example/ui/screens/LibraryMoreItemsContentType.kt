/*
 * Index-to-content-type adapter that applies the content-type function to the item at that index,
 * possibly yielding null.
 */
package com.example.ui.screens

import com.example.data.UserMediaRating

internal class LibraryMoreItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<UserMediaRating>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
