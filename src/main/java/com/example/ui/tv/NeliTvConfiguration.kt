/*
 * Immutable set of TV layout scaling values, normally produced by
 * NeliTvDetector.resolveConfiguration. The constructor defaults are not the same as that method's
 * non-TV result for button and grow scale.
 */
package com.example.ui.tv

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class NeliTvConfiguration(
    val isTelevision: Boolean = false,
    val isHardwareTv: Boolean = false,
    val uiScaleMultiplier: Float = 1.0f,
    val buttonScaleMultiplier: Float = 1.18f,
    val buttonMinHeight: Dp = 48.dp,
    val cardPaddingMultiplier: Float = 1.0f,
    val defaultGrowScale: Float = 1.08f,
    val safeOverscanPadding: Dp = 0.dp
) {
    /**
     * Returns true if either flag is set, so a copy with only isHardwareTv true still counts as
     * TV.
     */
    fun isTvDevice(): Boolean = isTelevision || isHardwareTv
}
