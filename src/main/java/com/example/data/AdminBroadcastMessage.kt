/*
 * The announcement the admin posted for every user, as the cloud config delivered it.
 */
package com.example.data

data class AdminBroadcastMessage(
    val id: String,
    val message: String,
    val placement: AdminBannerPlacement = AdminBannerPlacement.BELOW_SLIDER,
    val sendPush: Boolean = true,
    val dismissible: Boolean = true,
    val createdAtMs: Long = System.currentTimeMillis()
)
