/*
 * A function that returns null for every argument, whatever its value or type.
 */
package com.example.ui.screens

object MovieBoxNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
