/*
 * Default key function for search results that returns null for any item.
 */
package com.example.ui.screens

object SearchTabDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
