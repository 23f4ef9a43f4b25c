/*
 * Turns an item-based key function into an index-based one by reading items[index] first.
 */
package com.example.ui.screens

private class TabBarItemsKey(
            private val key: (Any?) -> Any?,
            private val items: List<String>
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? {
                // An index outside items throws IndexOutOfBoundsException here rather than
                // returning a key.
                return key(items[index])
            }
        }
