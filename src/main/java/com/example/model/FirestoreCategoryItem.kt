/*
 * Category record whose nameSw defaults to name when omitted.
 */
package com.example.model

data class FirestoreCategoryItem(
    val id: String,
    val name: String,
    val nameSw: String = name
)
