/*
 * Maps every item to a null key and ignores its argument.
 */
package com.example.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
