/*
 * Turns an item-based content-type function into an index-based one by looking up items[index]
 * before calling it.
 */
package com.example.ui.screens

private class TabBarItemsContentType(
            private val contentType: (Any?) -> Any?,
            private val items: List<String>
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? {
                return contentType(items[index])
            }
        }
