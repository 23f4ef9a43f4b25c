/*
 * Content-type function that returns null for any item, including null.
 */
package com.example.ui.screens

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
