/*
 * Draws one pill-shaped chip for the library section bar, inside a lazy list item. It compares its
 * own tab with the selected one to choose a gradient or bordered fill and the text style, and
 * picks the count from whichever list or ratings map matches the tab. Clicking only reports the
 * tab back through onSelectSection, so the caller owns the selection state.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.neliBorder
import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary
import com.example.ui.tv.tvGeminiFocusable

@Composable
fun LazyItemScope.LibraryTabItemContent(
    tab: LibrarySectionTab,
    selectedSection: LibrarySectionTab,
    downloads: List<*>,
    watchedMovies: List<*>,
    watchlist: List<*>,
    userRatings: State<Map<*, *>>,
    onSelectSection: (LibrarySectionTab) -> Unit
) {
    val selected = selectedSection == tab
    // The "More" tab shows how many titles the user has rated
    val count = when (tab) {
        // This when has no else branch, so a new LibrarySectionTab value will not compile until it
        // gets a branch here.
        LibrarySectionTab.DOWNLOADS -> downloads.size
        LibrarySectionTab.WATCHED -> watchedMovies.size
        LibrarySectionTab.MY_LIST -> watchlist.size
        // Reading userRatings.value here makes this chip recompose whenever the ratings map
        // changes.
        LibrarySectionTab.MORE -> userRatings.value.size
    }
    // Keying remember on the callback and tab keeps one lambda instance across recompositions
    // until either of them changes.
    val onClick = remember(onSelectSection, tab) { NeliplayLibrarySelectSectionAction(onSelectSection, tab) }
    // Clip comes before both fills so they are cut to the pill shape, and RoundedCornerShape(50)
    // means corners of 50 percent.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .then(
                if (selected) {
                    Modifier.background(neliLogoButtonBrush)
                } else {
                    // Only the unselected chip gets a border, since the selected gradient already
                    // sets it apart.
                    Modifier.background(neliSurfaceVariant).border(1.dp, neliBorder, RoundedCornerShape(50))
                }
            )
            .tvGeminiFocusable(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp)
            .testTag("library_tab_${tab.name.lowercase()}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = tab.label,
            color = if (selected) Color.White else neliTextPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold
        )
        // A zero count hides the badge, so an empty watchlist shows only the label.
        if (count > 0) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) Color.Black.copy(alpha = 0.28f) else neliMagenta.copy(alpha = 0.2f))
                    .padding(horizontal = 6.dp, vertical = 1.dp)
            ) {
                Text(
                    text = count.toString(),
                    color = if (selected) Color.White else neliMagenta,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
