package com.example.model

/** Health snapshot for one resource endpoint. */
data class HongniuEndpointHealth(
    val endpointKey: String,
    val label: String,
    val url: String,
    val reachable: Boolean,
    val httpStatus: Int,
    val responseTimeMs: Long,
    val formatDetected: String,
    val totalCatalogCount: Int = 0,
    val pageCount: Int = 0,
    val returnedItems: Int = 0,
    val categoriesCount: Int = 0,
    val errorMessage: String = "",
    val checkedAtMs: Long = System.currentTimeMillis(),
)
