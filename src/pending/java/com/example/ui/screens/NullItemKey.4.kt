/*
 * Key function that returns null for every item it receives.
 */
package com.example.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
