/*
 * A per-item function that ignores its argument and always returns null.
 */
package com.example.ui.screens

private object GenreItemKeyDefault : ((Any) -> Any?) {
    override fun invoke(item: Any): Any? = null
}
