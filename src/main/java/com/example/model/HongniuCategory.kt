package com.example.model

/** Hongniu category mapping. */
data class HongniuCategory(
    val typeId: Int,
    val providerName: String,
    val normalizedName: String,
    val contentType: String,
    val isAdultExcluded: Boolean = false,
)
