/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object LibraryMoreItemsDefaultType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
