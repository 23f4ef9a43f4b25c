/*
 * Content-type function for chip items that returns null for every item, whatever it is.
 */
package com.example.ui.tv

internal object ChipItemsNullContentType : (Any?) -> Nothing? {

    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
