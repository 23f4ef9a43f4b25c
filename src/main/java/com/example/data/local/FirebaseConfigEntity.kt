/*
 * The saved Firebase project settings the catalogue sync reads; a single row with id 1.
 */
package com.example.data.local

/** Every field has a default, so FirebaseConfigEntity() stands for "nothing saved yet". */
data class FirebaseConfigEntity(
    val id: Int = 1,
    val projectId: String = "",
    val apiKey: String = "",
    val databaseUrl: String = "",
    val updatedAt: Long = 0L
)
