/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object LibraryMoreNestedItemsDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
