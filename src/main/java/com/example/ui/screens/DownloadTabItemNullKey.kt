/*
 * Supplies a null content type for any item, whatever its value.
 */
package com.example.ui.screens

/** Default content type for download items: always null. */
internal object DownloadTabItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
