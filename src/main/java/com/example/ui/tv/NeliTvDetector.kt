/*
 * Detects whether the device is a television and turns that result into a NeliTvConfiguration of
 * scaling values. Detection checks signals in order: UI mode service, configuration bits, declared
 * system features, then a large screen without touch. It returns at the first match. isTelevision
 * only delegates, so the two flags in the resolved configuration always match.
 */
package com.example.ui.tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

import androidx.compose.ui.unit.dp

object NeliTvDetector {
    
    fun isHardwareTelevision(context: Context): Boolean {
        // 1. UiModeManager Check
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The safe cast yields null if the service is missing; the null-safe comparison then fails
        // and detection continues.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        
        // 2. Configuration.UI_MODE_TYPE_TELEVISION check
        val config = context.resources.configuration
        // The mask keeps only the mode-type bits, so night-mode bits in uiMode do not affect the
        // comparison.
        if (config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        
        // 3. PackageManager Leanback and TV system features checks
        val pm = context.packageManager
        val hasTvFeature =
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            pm.hasSystemFeature("android.hardware.type.television") ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("android.software.leanback") ||
            pm.hasSystemFeature("amazon.hardware.fire_tv")
            
        if (hasTvFeature) return true

        // 4. No touchscreen + Large Screen fallback
        val hasTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // For example, no touchscreen with screenWidthDp 960 returns true, while 400 falls through
        // to false.
        if (!hasTouchscreen && config.screenWidthDp >= 600) {
            return true
        }
        
        return false
    }

    // The account's TV mode switch (NeliThemeManager.forceTvMode) gives the TV layout on any device.
    fun isTelevision(context: Context): Boolean {
        return com.example.ui.theme.NeliThemeManager.forceTvMode || isHardwareTelevision(context)
    }

    /**
     * On a TV this gives 1.20 UI scale, 56dp buttons and 20dp overscan padding; otherwise 1.0,
     * 48dp and 0dp.
     */
    fun resolveConfiguration(context: Context): NeliTvConfiguration {
        val hardwareTv = isHardwareTelevision(context)
        val isEnabled = isTelevision(context)
        
        return NeliTvConfiguration(
            isTelevision = isEnabled,
            isHardwareTv = hardwareTv,
            uiScaleMultiplier = if (isEnabled) 1.20f else 1.0f,
            buttonScaleMultiplier = if (isEnabled) 1.25f else 1.0f,
            buttonMinHeight = if (isEnabled) 56.dp else 48.dp,
            cardPaddingMultiplier = if (isEnabled) 1.25f else 1.0f,
            defaultGrowScale = if (isEnabled) 1.10f else 1.06f,
            safeOverscanPadding = if (isEnabled) 20.dp else 0.dp
        )
    }
}
