/*
 * Stored Compose slot lambdas for a voice-search screen: a placeholder prompt, a cyan leading
 * search icon, a white clear icon, a list spacer and a LIVE badge label. Callers plug them into
 * text field slots or lazy list items. Each property holds one lambda instance that every caller
 * reuses.
 */
package com.example.ui.tv

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliTextSecondary

internal val voiceSearchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Say or type channel, movie, DJ Swahili, or sport...",
        color = NeliTextSecondary,
        fontSize = 14.sp
    )
}

/**
 * The null description marks the icon as decorative, so accessibility services skip it.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = NeliGenreCyan
    )
}

internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "Clear search",
        tint = Color.White
    )
}

/**
 * The LazyItemScope receiver lets this be passed directly as item content in a LazyColumn or
 * LazyRow, where it adds a fixed 24dp gap.
 */
internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

/**
 * Only the text and its padding are drawn here, so any badge background has to come from the
 * surrounding container.
 */
internal val liveBadge: @Composable () -> Unit = {
    Text(
        text = "LIVE",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
