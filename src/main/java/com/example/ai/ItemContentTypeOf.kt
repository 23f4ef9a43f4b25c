/*
 * Applies the content-type function to the item at an index; an index outside the list throws.
 */
package com.example.ai

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?, 
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
