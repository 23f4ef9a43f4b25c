/*
 * Default content-type function that returns null for every download item.
 */
package com.example.ui.screens

object DownloadTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
