/*
 * Pairs a list of match tokens with a poster URL as one private value.
 */
package com.example.ui.screens

internal data class MobileHeroPosterSpec(
    val matchTokens: List<String>,
    val posterUrl: String,
)
