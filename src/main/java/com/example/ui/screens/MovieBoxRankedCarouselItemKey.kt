/*
 * Maps a lazy-list index to its key by applying key to items[index].
 */
package com.example.ui.screens

class MovieBoxRankedCarouselItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
