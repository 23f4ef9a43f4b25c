/*
 * Applies the key function to the list item at a given index; an index outside the list throws.
 */
package com.example.ai

// Maps a lazy list index to the key of the item at that index.
class ItemKeyOf(
    private val key: (Any?) -> Any?, 
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
