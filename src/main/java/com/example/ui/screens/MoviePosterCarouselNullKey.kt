/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.ui.screens

object MoviePosterCarouselNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
