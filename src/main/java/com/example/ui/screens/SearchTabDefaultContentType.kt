/*
 * Default content-type function for search items that yields null for every item.
 */
package com.example.ui.screens

object SearchTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
