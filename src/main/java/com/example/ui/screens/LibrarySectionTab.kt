/*
 * Four fixed library tabs, each pairing an enum constant with its display label.
 */
package com.example.ui.screens

enum class LibrarySectionTab(val label: String) {
    DOWNLOADS("Downloads"),
    WATCHED("Watched"),
    MY_LIST("My List"),
    MORE("More")
}
