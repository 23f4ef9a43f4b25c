package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheSplashTextsFromTheResourceApk() {
        val activity = rule.activity
        rule.onNodeWithTag("animated_splash_screen").assertExists()
        rule.onNodeWithText(activity.getString(R.string.splash_brand_prefix)).assertExists()
        rule.onNodeWithText(activity.getString(R.string.splash_tagline)).assertExists()
    }
}
