/*
 * The one-time welcome a user sees after signing in on the sign-in wall for the first time; its
 * button finishes it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun NeliFirstTimeWelcomeScreen(userName: String, onFinished: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF07030F)).testTag("first_time_welcome"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(if (userName.isBlank()) "Welcome!" else "Welcome, $userName!", color = NeliTextPrimary,
                fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Text("Movies, series and live TV are ready for you.", color = NeliTextSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
            Button(onClick = onFinished, colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                modifier = Modifier.testTag("first_time_welcome_start"),
                content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$-507839045`)
        }
    }
}
