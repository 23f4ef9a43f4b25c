/*
 * Adapts an item key function to an index as key(items[index]), and the index must be in range.
 */
package com.example.ui.screens

class MovieBoxKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
