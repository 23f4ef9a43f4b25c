/*
 * Serves as a content-type function that returns null for any item it is given.
 */
package com.example.ui.tv

/** Az items() alapértelmezett contentType-lambdája: minden elemre null. */
object NeliTvVoiceSearchNullKey : (kotlin.Any?) -> Void? {
    override fun invoke(item: kotlin.Any?): Void? { return null }
}
