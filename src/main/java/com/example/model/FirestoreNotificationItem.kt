/*
 * Notification record whose optional fields default to empty strings or zero epoch milliseconds.
 */
package com.example.model

data class FirestoreNotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val imageUrl: String = "",
    val mediaId: String = "",
    val channelId: String = "",
    val createdAtEpochMs: Long = 0L
)
