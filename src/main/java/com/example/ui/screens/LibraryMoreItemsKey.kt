/*
 * Index-to-key adapter that applies the key function to the item at that index.
 */
package com.example.ui.screens

import com.example.data.UserMediaRating

internal class LibraryMoreItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<UserMediaRating>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
