/*
 * Maps every item to a null content type and ignores its argument.
 */
package com.example.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
