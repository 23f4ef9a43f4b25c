/*
 * The five bottom-navigation tabs in bar order, each with its label, test tag and the icons shown
 * when it is selected or not.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

// The bar draws the entries in declaration order, and HomeScreen's title `when` lists all five.
enum class BottomNavTab(
    val label: String,
    val tag: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    HOME("Home", "nav_tab_home", Icons.Filled.Home, Icons.Outlined.Home),
    LIVE_TV("Live TV", "nav_tab_live_tv", Icons.Filled.LiveTv, Icons.Outlined.LiveTv),
    DISCOVERY("Discovery", "nav_tab_discovery", Icons.Filled.Explore, Icons.Outlined.Explore),
    LIBRARY("Library", "nav_tab_library", Icons.Filled.VideoLibrary, Icons.Outlined.VideoLibrary),
    ACCOUNT("Account", "nav_tab_account", Icons.Filled.AccountCircle, Icons.Outlined.AccountCircle)
}
