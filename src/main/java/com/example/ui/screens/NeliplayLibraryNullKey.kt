/*
 * A key function that ignores its item and always returns null.
 */
package com.example.ui.screens

internal object NeliplayLibraryNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
