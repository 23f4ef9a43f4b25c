/*
 * Supplies a content-type function that returns null for every item given.
 */
package com.example.ui.screens

internal object RankedItemsDefaultContentType : (Any?) -> Any? {
        override fun invoke(index: Any?): Any? {
            return null
        }
    }
