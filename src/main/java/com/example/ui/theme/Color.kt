/*
 * Holds the app's palette as top-level values. Fixed accent and logo colors are plain vals set
 * once. Background, surface, text and border colors and most brushes are getters that call
 * NeliThemeManager.isLightMode() on every access and return the light or dark variant. Brushes are
 * rebuilt on each read rather than cached. The logo brushes draw from NeliLogoGradientColors, so
 * editing that list changes the horizontal and sweep gradients together.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ============
// DARK PALETTE
// ============

/** True-black cinema base */
val NeliCinemaBlack = Color(0xFF000000)
/** Near-black cinema surface */
val NeliCinemaSurface = Color(0xFF111111)
/** Highest elevation */
val NeliCinemaSurfaceElevated = Color(0xFF181818)
/** Subtle border */
val NeliCinemaBorder = Color(0xFF262626)

/**
 * Color takes a packed 0xAARRGGBB value, so the leading FF byte makes these fully opaque.
 */
val NeliCinemaRed = Color(0xFFFF007F)
val NeliCinemaRedDark = Color(0xFFD6006B)
/** Warm gold accent */
val NeliGold = Color(0xFFFFC400)
/** Laranja quente */
val NeliWarmOrange = Color(0xFFFF7A00)
/** Rosa vibrante */
val NeliPink = Color(0xFFFF0099)

// ============
// LOGO PALETTE
// ============

val NeliNeonPurple = Color(0xFF8B00FF)
val NeliNeonBlue = Color(0xFF0066FF)
val NeliPaleBlue = Color(0xFF38BDF8)
val NeliNeonCyan = Color(0xFF00E5FF)

/** Same values as [NeliWarmOrange] and [NeliPink]. */
val NeliNeonOrange = NeliWarmOrange
/**
 * These aliases read NeliWarmOrange and NeliPink while top-level values are initialized, which
 * happens in declaration order, so those two must stay declared above them.
 */
val NeliNeonMagenta = NeliPink

/** Logo gradient order: gold → orange → pink → purple → blue → cyan */
val NeliLogoGradientColors = listOf(
    NeliGold,
    NeliWarmOrange,
    NeliPink,
    NeliNeonPurple,
    NeliNeonBlue,
    NeliNeonCyan
)

/** Primary pink-magenta */
val NeliMagenta = Color(0xFFFF0099)
val NeliMagentaDark = Color(0xFFD6007A)
val NeliMagentaLight = Color(0xFFFF5EC4)
/**
 * The 0x55 alpha byte keeps this glow partly transparent so it blends with what lies beneath.
 */
val NeliMagentaGlow = Color(0x55FF0099)

/** Duration selected state */
val NeliDurationViolet = Color(0xFFB388FF)
/** Rating star / active rating fill */
val NeliRatingPink = Color(0xFFFF0099)
val NeliCyan = Color(0xFF00E5FF)
val NeliCyanDark = Color(0xFF0077FF)
/** LIVE badge red */
val NeliLiveRed = Color(0xFFFF006E)
/**
 * Like NeliMagentaGlow, this uses a reduced alpha byte, here 0x66.
 */
val NeliLiveRedGlow = Color(0x66FF006E)
val NeliAccentGreen = Color(0xFF22C55E)
val NeliAccentPurple = Color(0xFF8B00FF)

// ----------------------
// THEME-DEPENDENT (light / dark)
// ----------------------

val NeliBackground: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFF7F6) else Color(0xFF000000)
/**
 * Each of these is a getter, so a caller that stores the result keeps the old theme's color after
 * a switch and must read the value again to follow the theme.
 */
val NeliBackgroundDeep: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFF0EE) else Color(0xFF000000)
val NeliBackgroundMid: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFFDFC) else Color(0xFF0B0B0B)
val NeliBackgroundLight: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFDEAE7) else Color(0xFF161616)
val NeliSurface: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFFFFF) else Color(0xFF121212)
val NeliSurfaceVariant: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFF2F0) else Color(0xFF1A1A1A)
val NeliSurfaceHighlight: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFE8E4) else Color(0xFF242424)
val NeliCardPurple: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFF5F4) else Color(0xFF111111)
val NeliCardPurpleLight: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFFFF0EE) else Color(0xFF1A1A1A)

/**
 * Creates a new Brush on every read, with stops in the six-color order of NeliLogoGradientColors.
 */
val NeliLogoGradientBrush: Brush
    get() = Brush.horizontalGradient(NeliLogoGradientColors)

/** Gradient: orange → magenta → purple → blue */
val NeliLogoButtonBrush: Brush
    get() = Brush.horizontalGradient(
        listOf(
            Color(0xFFFF7A00),
            Color(0xFFFF0099),
            Color(0xFF8B00FF),
            Color(0xFF0077FF)
        )
    )

/**
 * Uses four of the logo colors, skipping orange and blue.
 */
val NeliLogoVerticalBarBrush: Brush
    get() = Brush.verticalGradient(
        colors = listOf(NeliGold, NeliPink, NeliNeonPurple, NeliNeonCyan)
    )

/**
 * Appending NeliGold gives seven stops with gold at both ends, so the sweep closes without a hard
 * edge where 360° meets 0°.
 */
val NeliLogoSweepBrush: Brush
    get() = Brush.sweepGradient(
        colors = NeliLogoGradientColors + NeliGold
    )

/**
 * In dark mode this returns NeliCyan itself, so changes to NeliCyan affect it only there.
 */
val NeliGenreCyan: Color
    get() = if (NeliThemeManager.isLightMode()) Color(0xFF0077B6) else NeliCyan

val NeliTextPrimary: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFF18181B) else Color(0xFFFFFFFF)
val NeliTextSecondary: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFF52525B) else Color(0xFFB3B3B3)
val NeliTextMuted: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFF71717A) else Color(0xFF808080)
val NeliBorder: Color get() = if (NeliThemeManager.isLightMode()) Color(0xFFE4E4E7) else Color(0xFF262626)

// Background gradients
val NeliMainBackgroundBrush: Brush
    get() = if (NeliThemeManager.isLightMode()) {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFFFFFDFD),
                Color(0xFFFFF4F2),
                Color(0xFFFFF0EE)
            )
        )
    } else {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF000000),
                Color(0xFF050505),
                Color(0xFF000000)
            )
        )
    }

/**
 * The light variant runs horizontally and the dark one vertically, so the gradient direction
 * changes with the theme.
 */
val NeliCardGradientBrush: Brush
    get() = if (NeliThemeManager.isLightMode()) {
        Brush.horizontalGradient(
            colors = listOf(
                Color(0xFFFFFFFF),
                Color(0xFFFFF2F0)
            )
        )
    } else {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF151515),
                Color(0xFF0D0D0D)
            )
        )
    }
