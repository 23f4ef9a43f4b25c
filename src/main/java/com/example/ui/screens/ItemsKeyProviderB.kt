/*
 * Maps an index to the key of the item at it, and out-of-range indices throw.
 */
package com.example.ui.screens

class ItemsKeyProviderB(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? = key(items[index])
}
