/*
 * Maps an index to the content type of the item at it, and out-of-range indices throw.
 */
package com.example.ui.screens

class ItemsContentTypeProviderA(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
