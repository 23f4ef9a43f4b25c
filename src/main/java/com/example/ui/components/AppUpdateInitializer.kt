/*
 * Hands app update setup to NeliAppUpdateManager with the given context.
 */
package com.example.ui.components

import android.content.Context

import com.example.data.NeliAppUpdateManager

internal fun initializeAppUpdate(context: Context) {
    NeliAppUpdateManager.initialize(context)
}
