/*
 * One cast or crew credit: its id, name, role and portrait URL.
 */
package com.example.model

data class CastMember(
    val id: String,
    val name: String,
    val role: String = "",
    val imageUrl: String = ""
)
