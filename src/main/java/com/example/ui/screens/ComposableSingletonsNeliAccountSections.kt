/*
 * Holds two stateless composables for account sections. One is a small close icon that
 * removes an entry from Continue Watching. The other is the icon-plus-label content of a button
 * that opens a website.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliTextSecondary

@Composable
internal fun RemoveFromContinueWatchingIcon() {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Remove from Continue Watching",
        tint = NeliTextSecondary,
        modifier = Modifier.size(16.dp)
    )
}

@Composable
internal fun RowScope.OpenNeliplayButtonContent() {
    // A null content description marks the icon as decorative, because the label beside it already
    // names the action.
    Icon(Icons.Filled.OpenInBrowser, null, modifier = Modifier.size(18.dp), tint = Color.Black)
    // The fixed 8dp spacer separates the icon from the label inside the row.
    Spacer(Modifier.width(8.dp))
    Text("Open videohub.example", color = Color.Black, fontSize = 13.5.sp, fontWeight = FontWeight.Black)
}
