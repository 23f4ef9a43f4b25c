/*
 * Maps a list index to contentType(items[i]), and an out-of-range index throws.
 */
package com.example.ui.screens

class MovieBoxContentTypeLambda(
    private val contentType: (Any?) -> Any?, 
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
