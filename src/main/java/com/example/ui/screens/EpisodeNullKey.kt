/*
 * Key function that yields null for any item passed in.
 */
package com.example.ui.screens

object EpisodeNullKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
