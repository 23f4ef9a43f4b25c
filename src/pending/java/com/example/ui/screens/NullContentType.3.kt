/*
 * Content-type lambda that returns null for every item, whatever it is.
 */
package com.example.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
