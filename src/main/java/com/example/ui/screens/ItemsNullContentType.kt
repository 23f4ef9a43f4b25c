/*
 * A content-type function that returns null for every item, whatever the argument.
 */
package com.example.ui.screens

object ItemsNullContentType : Function1<Any, Nothing?> {
	override fun invoke(item: Any): Nothing? = null
}
