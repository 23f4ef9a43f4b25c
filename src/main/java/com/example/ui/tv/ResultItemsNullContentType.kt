/*
 * Content-type function for result items that returns null for every item, whatever it is.
 */
package com.example.ui.tv

internal object ResultItemsNullContentType : (Any?) -> Nothing? {

    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
