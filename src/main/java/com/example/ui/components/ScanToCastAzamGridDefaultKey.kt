/*
 * Ignores its argument and always returns null as the item key.
 */
package com.example.ui.components

// Item key used when the grid is given none.
object ScanToCastAzamGridDefaultKey : (Any?) -> Any? {
    override fun invoke(azamChannelId: Any?): Any? = null
}
