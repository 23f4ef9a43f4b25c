/*
 * Maps an index to the key that key gives items[index].
 */
package com.example.ui.screens

class MoviePosterCarouselItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
