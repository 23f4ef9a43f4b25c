/*
 * Bundles a bottom-navigation tab with its display title, icon and string tag.
 */
package com.example.ui.tv

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.BottomNavTab

data class TvNavItem(
    val tab: BottomNavTab,
    val title: String,
    val icon: ImageVector,
    val tag: String
)
