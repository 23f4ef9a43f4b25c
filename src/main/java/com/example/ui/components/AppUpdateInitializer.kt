package com.example.ui.components

import android.content.Context

import com.example.data.NeliAppUpdateManager

private fun initializeAppUpdate(context: Context) {
    NeliAppUpdateManager.initialize(context)
}
