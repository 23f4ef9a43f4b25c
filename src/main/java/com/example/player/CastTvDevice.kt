/*
 * A TV the cast receiver service knows: its id, the name shown to the user and its LAN address.
 */
package com.example.player

data class CastTvDevice(
    val id: String,
    val name: String,
    val ipAddress: String = ""
)
