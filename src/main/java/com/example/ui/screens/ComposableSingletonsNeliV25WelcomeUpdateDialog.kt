/*
 * Holds fixed composable lambdas for a dialog's two button labels and its close icon. Because they
 * are top-level vals, the same instances are passed as content slots each time rather than rebuilt
 * by the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliTextSecondary

/**
 * Runs in the caller's RowScope, so the icon, 6 dp gap and label lie side by side. The icon has a
 * null description because the label already names the action.
 */
internal val allowNotificationsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.NotificationsActive, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Allow Notifications", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
}

/**
 * Text-only label that still takes a RowScope receiver, so it fits the same button content slot.
 */
internal val startWatchingButtonContent: @Composable RowScope.() -> Unit = {
    Text("Start Watching on NeliPlay", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Takes no RowScope receiver, so it suits a plain composable slot. It keeps a content description
 * because it has no text label.
 */
internal val closeDialogIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = NeliTextSecondary)
}
