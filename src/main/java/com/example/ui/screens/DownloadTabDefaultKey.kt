/*
 * Default key function that returns null for every download item.
 */
package com.example.ui.screens

object DownloadTabDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
