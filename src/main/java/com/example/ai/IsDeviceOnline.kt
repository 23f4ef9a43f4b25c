/*
 * Tells whether the device has a network that claims internet access; the assistant skips its
 * online steps (live weather, the remote center) without one.
 */
package com.example.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * This reports true when the connectivity service is missing or throws, and false only when there
 * is no active network or no capabilities for it. Otherwise, the result is whether the active
 * network claims internet capability.
 */
fun isDeviceOnline(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val activeNetwork = cm.activeNetwork ?: return false
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: Exception) {
        true // fallback
    }
}

