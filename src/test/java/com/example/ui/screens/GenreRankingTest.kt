/*
 * The genre page ranks the catalogue's titles of the chosen genre by recency, rating and TMDB link,
 * and leaves out titles of other genres, and in family mode the mature ones.
 */
package com.example.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.example.MainActivity
import com.example.model.MediaContent
import com.example.standins.StandIns
import com.example.ui.theme.NeliThemeManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenreRankingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theGenrePageRanksItsTitles() {
        StandIns.start()
        val titles = listOf(
            MediaContent("a", "Old Low", genre = "Action", releaseYear = "2019", rating = "4.0"),
            MediaContent("b", "New High", genre = "Action", releaseYear = "2025", rating = "7.5"),
            MediaContent("c", "Unrated Linked", genre = "Action", tmdbId = 7),
            MediaContent("d", "Other Genre", genre = "Comedy", rating = "9.0")
        )
        rule.runOnUiThread {
            rule.activity.setContent { NeliplayGenreScreen("Action", titles, onBack = {}, onMediaSelected = {}) }
        }
        // 15 + 30, then 20 + 10, then 16; the comedy never ranks.
        listOf("New High", "Unrated Linked", "Old Low").forEachIndexed { i, title ->
            rule.onNode(hasText(title) and hasAnyAncestor(hasTestTag("ranking_card_${i + 1}")), useUnmergedTree = true).assertExists()
        }
        rule.onNodeWithTag("ranking_card_4").assertDoesNotExist()
    }

    @Test
    fun familyModeLeavesMatureTitlesOffTheGenrePage() {
        StandIns.start()
        NeliThemeManager.setFamilyModeEnabled(rule.activity, true)
        val titles = listOf(
            MediaContent("a", "Simba Mdogo", genre = "Action", rating = "7.0"),
            MediaContent("b", "Usiku Mzito", genre = "Action", rating = "18+"),
            MediaContent("c", "Penzi", genre = "Action", contentType = "mature_romance")
        )
        rule.runOnUiThread {
            rule.activity.setContent { NeliplayGenreScreen("Action", titles, onBack = {}, onMediaSelected = {}) }
        }
        rule.onNode(hasText("Simba Mdogo") and hasAnyAncestor(hasTestTag("ranking_card_1")), useUnmergedTree = true).assertExists()
        rule.onNodeWithTag("ranking_card_2").assertDoesNotExist()
    }
}
