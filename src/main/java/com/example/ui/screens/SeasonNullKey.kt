/*
 * Key function that returns null for every item it receives.
 */
package com.example.ui.screens

object SeasonNullKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
