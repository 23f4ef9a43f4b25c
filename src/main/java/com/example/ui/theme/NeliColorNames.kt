/*
 * Lower-case names of Color.kt's palette, as the screens import them. They are getters, so the
 * theme-dependent ones follow NeliThemeManager.isLightMode(). They live in their own file because
 * their JVM getters would clash with the capitalised ones in Color.kt's file class.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val neliMagenta: Color get() = NeliMagenta
val neliTextPrimary: Color get() = NeliTextPrimary
val neliTextSecondary: Color get() = NeliTextSecondary
val neliGenreCyan: Color get() = NeliGenreCyan
val neliLogoButtonBrush: Brush get() = NeliLogoButtonBrush
val neliSurfaceVariant: Color get() = NeliSurfaceVariant
val neliLogoGradientBrush: Brush get() = NeliLogoGradientBrush
val neliNeonCyan: Color get() = NeliNeonCyan
val neliBorder: Color get() = NeliBorder
val neliGold: Color get() = NeliGold
val neliSurface: Color get() = NeliSurface
val neliWarmOrange: Color get() = NeliWarmOrange
val neliLiveRed: Color get() = NeliLiveRed
val neliLogoGradientColors: List<Color> get() = NeliLogoGradientColors
val neliNeonBlue: Color get() = NeliNeonBlue
val neliNeonPurple: Color get() = NeliNeonPurple
val neliPink: Color get() = NeliPink
