/*
 * Content-type function returning null whatever value it receives.
 */
package com.example.ui.screens

internal object DiscoveryRowsNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
