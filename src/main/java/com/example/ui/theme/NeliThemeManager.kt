/*
 * The user's look-and-feel settings: light or dark theme, picture-in-picture, family mode and a
 * forced TV layout. Values are Compose state, so the Color.kt getters and the screens that read
 * them recompose when one changes, and they are kept in SharedPreferences across restarts.
 */
package com.example.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object NeliThemeManager {
    private const val PREFS_NAME = "neli_theme_prefs"
    private const val KEY_LIGHT_MODE = "light_mode"
    private const val KEY_PIP_ALLOWED = "pip_allowed"
    private const val KEY_FAMILY_MODE = "family_mode"
    private const val KEY_FORCE_TV_MODE = "force_tv_mode"

    private var prefs: SharedPreferences? = null
    private var lightMode by mutableStateOf(false)
    private var pipAllowed by mutableStateOf(true)
    private var familyMode by mutableStateOf(false)

    var forceTvMode by mutableStateOf(false)
        private set

    fun initialize(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        lightMode = p.getBoolean(KEY_LIGHT_MODE, false)
        pipAllowed = p.getBoolean(KEY_PIP_ALLOWED, true)
        familyMode = p.getBoolean(KEY_FAMILY_MODE, false)
        forceTvMode = p.getBoolean(KEY_FORCE_TV_MODE, false)
    }

    fun isLightMode(): Boolean = lightMode

    fun isPipModeAllowed(): Boolean = pipAllowed

    fun isFamilyModeEnabled(): Boolean = familyMode

    fun setThemeMode(context: Context, isLight: Boolean) {
        if (prefs == null) initialize(context)
        lightMode = isLight
        prefs?.edit()?.putBoolean(KEY_LIGHT_MODE, isLight)?.apply()
    }

    // Settings switches of the account screen.
    fun setPipModeAllowed(context: Context, allowed: Boolean) {
        if (prefs == null) initialize(context)
        pipAllowed = allowed
        prefs?.edit()?.putBoolean(KEY_PIP_ALLOWED, allowed)?.apply()
    }

    fun setFamilyModeEnabled(context: Context, enabled: Boolean) {
        if (prefs == null) initialize(context)
        familyMode = enabled
        prefs?.edit()?.putBoolean(KEY_FAMILY_MODE, enabled)?.apply()
    }

    fun setForceTvMode(context: Context, enabled: Boolean) {
        if (prefs == null) initialize(context)
        forceTvMode = enabled
        prefs?.edit()?.putBoolean(KEY_FORCE_TV_MODE, enabled)?.apply()
    }
}
