/*
 * Pairs a command template with a float similarity score.
 */
package com.example.ai

data class ClosestCommandMatch(
    val template: NeliCommandTemplate,
    val similarityScore: Float,
)
