/*
 * Key function that discards its input and always returns null.
 */
package com.example.ui.screens

object NullRowKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
