/*
 * A content-type function that returns null for any item.
 */
package com.example.ui.screens

internal object DiscoveryChipNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
