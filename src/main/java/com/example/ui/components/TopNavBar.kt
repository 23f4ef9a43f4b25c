/*
 * The phone layout's top bar while search is open: the search field with its close action, the
 * tab title, an offline badge, the admin message, and the cast, premium, downloads, account and
 * exit actions.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliBackground
import com.example.ui.theme.NeliGold
import com.example.ui.theme.NeliLiveRed
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun TopNavBar(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    isSearchActive: Boolean,
    onCloseSearch: () -> Unit,
    title: String,
    isOfflineMode: Boolean,
    onDownloadsClick: () -> Unit,
    onAccountClick: () -> Unit,
    isCastConnected: Boolean,
    onCastClick: () -> Unit,
    onPremiumClick: () -> Unit,
    isPremiumUser: Boolean,
    onExitClick: () -> Unit,
    adminMessage: String
) {
    Column(modifier = Modifier.fillMaxWidth().background(NeliBackground).padding(horizontal = 8.dp, vertical = 6.dp).testTag("top_nav_bar")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = NeliTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f).padding(start = 8.dp))
            if (isOfflineMode) Text("Offline", color = NeliLiveRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onCastClick) {
                Icon(if (isCastConnected) Icons.Default.CastConnected else Icons.Default.Cast, "Cast", tint = if (isCastConnected) NeliMagenta else NeliTextSecondary)
            }
            IconButton(onClick = onPremiumClick) {
                Icon(Icons.Default.WorkspacePremium, "Premium", tint = if (isPremiumUser) NeliGold else NeliTextSecondary)
            }
            IconButton(onClick = onDownloadsClick) { Icon(Icons.Default.Download, "Downloads", tint = NeliTextSecondary) }
            IconButton(onClick = onAccountClick) { Icon(Icons.Default.AccountCircle, "Account", tint = NeliTextSecondary) }
            IconButton(onClick = onExitClick) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Exit", tint = NeliTextSecondary) }
        }
        if (isSearchActive) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    placeholder = lambda908791011,
                    leadingIcon = lambda1229771812,
                    trailingIcon = if (searchQuery.isNotEmpty()) {
                        { IconButton(onClick = { onSearchQueryChange("") }, content = lambda1369383773) }
                    } else null,
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("top_nav_search_field")
                )
                IconButton(onClick = onCloseSearch) { Icon(Icons.Default.Close, "Close search", tint = NeliTextSecondary) }
            }
        }
        if (adminMessage.isNotBlank()) {
            Text(adminMessage, color = NeliGold, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}
