/*
 * The launch-intent tab lookup as MainActivity does it, and the screen profile for a small phone
 * and a large screen.
 */
package com.example.model

import com.example.ui.components.BottomNavTab
import com.example.ui.theme.NeliResponsiveLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationAndLayoutTest {

    // The match MainActivity applies to a launch intent's tab value.
    private fun mappedTab(pendingTab: String): BottomNavTab? = BottomNavTab.entries.firstOrNull {
        it.name.equals(pendingTab, ignoreCase = true) || it.label.equals(pendingTab, ignoreCase = true)
    }

    @Test
    fun tabMatchesByNameOrLabelIgnoringCase() {
        assertEquals(BottomNavTab.LIVE_TV, mappedTab("live_tv"))
        assertEquals(BottomNavTab.LIVE_TV, mappedTab(BottomNavTab.LIVE_TV.label.uppercase()))
        assertEquals(BottomNavTab.ACCOUNT, mappedTab("Account"))
        assertNull(mappedTab("search"))
        assertEquals(5, BottomNavTab.entries.map { it.tag }.distinct().size)
    }

    @Test
    fun smallAndLargeWidthsGetTheirProfiles() {
        val small = NeliResponsiveLayout.resolveProfileForDimensions(320, 640)
        assertTrue(small.isSmallPhone)
        assertEquals(2, small.liveChannelGridColumns)

        val large = NeliResponsiveLayout.resolveProfileForDimensions(1280, 800)
        assertFalse(large.isSmallPhone)
        assertEquals(5, large.liveChannelGridColumns)
        assertTrue(large.horizontalPadding > small.horizontalPadding)
    }
}
