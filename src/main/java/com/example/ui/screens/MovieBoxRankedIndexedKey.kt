/*
 * Maps an index to a key computed from the index and items[index].
 */
package com.example.ui.screens

class MovieBoxRankedIndexedKey(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
