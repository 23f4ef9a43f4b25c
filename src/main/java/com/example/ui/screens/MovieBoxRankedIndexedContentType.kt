/*
 * Reads items[index], then returns a null content type for every index.
 */
package com.example.ui.screens

class MovieBoxRankedIndexedContentType(
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
