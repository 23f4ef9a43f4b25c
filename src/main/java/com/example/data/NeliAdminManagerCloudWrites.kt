/*
 * The admin's own changes to locks, hidden channels and the announcement: applied on this device
 * and written to the cloud config (through NeliFirebaseSyncManager) for every other device. They
 * wait here until NeliFirebaseSyncManager compiles.
 */
package com.example.data

import android.content.Context

fun NeliAdminManager.setSingleChannelLock(context: Context, channelId: String, locked: Boolean) {
    val lockedIds = if (locked) lockedChannelIds.value + channelId else lockedChannelIds.value - channelId
    applyCloudChannelLocks(context, areAllChannelsLocked.value, lockedIds, hiddenChannelIds.value)
    NeliFirebaseSyncManager.pushChannelLockStateToFirebase(areAllChannelsLocked.value, lockedIds, hiddenChannelIds.value)
}

/** Hides a shown channel or shows a hidden one; returns true when it is hidden now. */
fun NeliAdminManager.toggleChannelHidden(context: Context, channelId: String): Boolean {
    val hidden = channelId !in hiddenChannelIds.value
    val hiddenIds = if (hidden) hiddenChannelIds.value + channelId else hiddenChannelIds.value - channelId
    applyCloudChannelLocks(context, areAllChannelsLocked.value, lockedChannelIds.value, hiddenIds)
    NeliFirebaseSyncManager.pushChannelLockStateToFirebase(areAllChannelsLocked.value, lockedChannelIds.value, hiddenIds)
    return hidden
}

fun NeliAdminManager.clearAdminSms(context: Context, pushToCloud: Boolean) {
    setAdminSms(context, null)
    if (pushToCloud) NeliFirebaseSyncManager.clearAdminNotificationFromFirebase()
}
