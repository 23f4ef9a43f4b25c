/*
 * The TV layout's vertical tab rail: one remote-focusable item per tab (the account tab is left
 * out on TV), the selected one highlighted, and a badge with the number of running downloads on
 * the library item.
 */
package com.example.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.BottomNavTab
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun NeliTvSideNavigationRail(
    selectedTab: BottomNavTab,
    onTabSelected: (BottomNavTab) -> Unit,
    activeDownloadCount: Int
) {
    // HomeScreen sends the account tab back home on TV, so the rail does not offer it.
    val items = BottomNavTab.entries.filter { it != BottomNavTab.ACCOUNT }
        .map { TvNavItem(it, it.label, it.selectedIcon, "tv_" + it.tag) }
    Column(
        modifier = Modifier
            .width(200.dp)
            .fillMaxHeight()
            .background(Color(0xFF0B0616))
            .padding(vertical = 24.dp, horizontal = 12.dp)
            .testTag("tv_side_rail"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items.forEach { item ->
            val selected = item.tab == selectedTab
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .tvButtonGrow(onClick = { onTabSelected(item.tab) })
                    .background(if (selected) NeliMagenta.copy(alpha = 0.25f) else Color.Transparent, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .testTag(item.tag),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(item.icon, contentDescription = item.title, tint = if (selected) NeliMagenta else NeliTextSecondary, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(12.dp))
                Text(item.title, color = if (selected) NeliTextPrimary else NeliTextSecondary, fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, modifier = Modifier.weight(1f))
                if (item.tab == BottomNavTab.LIBRARY && activeDownloadCount > 0) {
                    Text(
                        activeDownloadCount.toString(),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(NeliMagenta, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
