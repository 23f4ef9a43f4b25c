/*
 * Pairs a canonical spoken query with an intent key and a category.
 */
package com.example.ai

data class NeliCommandTemplate(
    val canonicalQuery: String,
    val intentKey: String,
    val category: NeliCommandCategory
)
